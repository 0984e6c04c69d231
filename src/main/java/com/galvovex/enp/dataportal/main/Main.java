/*
 * Starts the import for every configured entry. It sets the global flags, reads the parameter set
 * and builds the node tree once, then gives each entry its own queue and pool. The entry's
 * processors and scanner share that queue, and all of that entry's threads are handed the same
 * ConfigParam.
 */
package com.galvovex.enp.dataportal.main;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.cache.ParserStorerPool;
import com.galvovex.enp.dataportal.fail.FailHandler;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.param.ParamReader;
import com.galvovex.enp.dataportal.scan.DirectoryScanner;
import com.galvovex.enp.dataportal.scan.TaskProcessor;
import com.galvovex.enp.dataportal.scan.TaskQueue;
import com.galvovex.enp.util.ConfigManager;

import java.util.Iterator;
import java.util.Set;

/**
 * 启动类,根据配置文件中的数据,确定线程数量并启动DirectoryScanner,TaskProcessor,FailHandler
 */

public class Main
{
    /**
     * For each configured entry, this starts that entry's processor threads, then one scanner and
     * one fail handler, all on that entry's own queue. An exception ends the loop after
     * printing its trace, and threads already started keep running.
     */
    public static void main(String[] args)
    {
        // Both flags are set before the reader is obtained, so everything later in this method
        // runs with them on.
        ConfigManager.bIsApp = true;
        Globals.active = true;
        ParamReader reader = ParamReader.getParamReader();
        int failThreadNum = 1000;
        try
        {
            // The set is raw and each element is cast to ConfigParam; any failure here or below
            // jumps to the catch and skips the remaining entries.
            Set params = reader.getParams();
            TaskProcessor.buildAllNodeTree();
            Iterator it = params.iterator();
            while (it.hasNext())
            {
                ConfigParam param = (ConfigParam)it.next();
                TaskQueue queue = new TaskQueue();
                // The pool is one larger than the processor count, e.g. 4 processors give a pool
                // of 5. It is set on param before the scanner and processors are built from it.
                param.setPool(ParserStorerPool.createPool(param.getImpThreadNum() + 1));

                DirectoryScanner scanner = new DirectoryScanner(queue,param);
                // With an import thread count of 0, no processor starts, but the scanner and fail
                // handler still do.
                TaskProcessor[] processors = new TaskProcessor[param.getImpThreadNum()];
                for (int i=0;i<param.getImpThreadNum();i++)
                {
                    processors[i] = new TaskProcessor(queue,param,i);
                    new Thread(processors[i]).start();
                }
                new Thread(scanner).start();

                // Every entry's fail handler receives the same failThreadNum of 1000.
                new Thread(new FailHandler(param,failThreadNum)).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
