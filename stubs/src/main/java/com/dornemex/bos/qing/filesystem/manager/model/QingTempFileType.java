package com.dornemex.bos.qing.filesystem.manager.model;

/** Stand-in for the hosting platform: the kinds of temp files, each kept in its own sub-folder. */
public enum QingTempFileType {
    ASYNC_PROFILER("asyncprofiler"), EXPORT("export");

    private final String subFolder;

    QingTempFileType(String subFolder) {
        this.subFolder = subFolder;
    }

    public String getSubFolder() {
        return subFolder;
    }

    public static QingTempFileType getInstanceBySubFolder(String subFolder) {
        for (QingTempFileType type : values()) {
            if (type.subFolder.equals(subFolder)) {
                return type;
            }
        }
        throw new IllegalArgumentException("no temp file type for " + subFolder);
    }
}
