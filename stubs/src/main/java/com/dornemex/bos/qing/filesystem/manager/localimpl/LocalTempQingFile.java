package com.dornemex.bos.qing.filesystem.manager.localimpl;

import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileUpdater;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileWriter;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.filesystem.stream.QingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the hosting platform: a temp file on local disk, in the folder of its type under the
 * setting qing.tempfile.dir (default: the JVM's temp dir + qing-temp).
 */
public class LocalTempQingFile implements IQingFile, IQingFileVisitor, IQingFileUpdater {
    private final File file;

    public LocalTempQingFile(QingTempFileType type, String fileName) {
        File root = new File(System.getProperty("qing.tempfile.dir",
                new File(System.getProperty("java.io.tmpdir"), "qing-temp").getPath()));
        this.file = new File(new File(root, type.getSubFolder()), fileName);
    }

    public boolean exists() {
        return file.isFile();
    }

    public QingInputStream getInputStream() throws IOException {
        return new QingInputStream(new FileInputStream(file));
    }

    public IQingFile findFile(QingTempFileType type, String fileName) {
        return new LocalTempQingFile(type, fileName);
    }

    public File getLocalFileSystemFile() {
        file.getParentFile().mkdirs();
        return file;
    }

    public void write(CopyWriteCall call, boolean overwrite) throws IOException {
        try (OutputStream out = new FileOutputStream(getLocalFileSystemFile(), !overwrite)) {
            call.writeTo(out);
        }
    }

    public IQingFileWriter createWriter() {
        return () -> new FileOutputStream(getLocalFileSystemFile());
    }

    public void createNewFile() throws IOException {
        getLocalFileSystemFile().createNewFile();
    }

    public void delete() {
        file.delete();
    }
}
