/*
 * Base for custom commands whose options are declared by annotations. The constructor builds a CLI
 * definition from the concrete subclass. execute splits the raw parameter string into tokens,
 * keeps only text tokens, parses them against that definition and injects the values into the
 * instance's annotated setters, then calls runCustomCommand.
 */
package com.dornemex.qingprofile.command.impl;

import com.taobao.arthas.core.shell.cli.CliToken;
import com.taobao.arthas.core.shell.cli.CliTokens;
import com.taobao.arthas.ext.custom.CustomCommand;
import com.taobao.arthas.ext.custom.ICustomCmdFuture;

import java.util.LinkedList;
import java.util.List;

import com.taobao.middleware.cli.CLI;
import com.taobao.middleware.cli.CommandLine;
import com.taobao.middleware.cli.annotations.CLIConfigurator;

public abstract class CommonCustomCmd implements CustomCommand {
    protected CLI cli;

    protected CommonCustomCmd()
    {
        // Defined from getClass(), so the subclass's Name and Option annotations shape the parser.
        this.cli = CLIConfigurator.define(this.getClass(),true);
    }


    protected CommandLine createCmdLine(String cmdParams) {
        List<CliToken> tokens = CliTokens.tokenize(cmdParams);
        List<String> args = new LinkedList<>();
        for (CliToken arg : tokens) {
            // Non-text tokens are skipped, so only real arguments reach the parser.
            if (arg.isText()) {
                args.add(arg.value());
            }
        }
        return cli.parse(args);
    }

    protected void injectParamValue(String cmdParams)
    {
        CLIConfigurator.inject(createCmdLine(cmdParams),this);
    }

    public ICustomCmdFuture execute(String reqId,String cmdParams) {
        // Injection happens before runCustomCommand, so subclasses read fields already set from
        // this call's options.
        injectParamValue(cmdParams);
        return runCustomCommand(reqId);
    }

    protected abstract ICustomCmdFuture runCustomCommand(String reqId);
}
