/*
 * Starts the import program, either inside a servlet container through init or as a standalone
 * application through main, which can also send control messages instead of starting. For each
 * ConfigParam, init builds a TaskQueue, an object pool, a set of TaskProcessor import threads, a
 * DirectoryScanner thread and a StatThread on Globals.timer. Depending on the settings it also
 * starts a FailHandler and an UnZipThread, then bundles everything into a ProcessThread. All
 * ProcessThreads go into one set, which is handed to a TaskMonitor scheduled every 5 seconds and
 * published as Globals.threadSet. doGet and doPost only return a fixed HTML page.
 */
package com.galvovex.enp.dataportal.web;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.cache.ParserStorerPool;
import com.galvovex.enp.dataportal.fail.FailHandler;
import com.galvovex.enp.dataportal.functions.Sensitive;
import com.galvovex.enp.dataportal.functions.StatThread;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.param.ParamReader;
import com.galvovex.enp.dataportal.scan.DirectoryScanner;
import com.galvovex.enp.dataportal.scan.ProcessThread;
import com.galvovex.enp.dataportal.scan.TaskMonitor;
import com.galvovex.enp.dataportal.scan.TaskProcessor;
import com.galvovex.enp.dataportal.scan.TaskQueue;
import com.galvovex.enp.dataportal.scan.UnZipThread;
import com.galvovex.enp.dataportal.util.IPUtil;
import com.galvovex.enp.util.ConfigManager;
import com.galvovex.enp.util.ImportAssociate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 入库程序启动入口，启动各处理线程
 *
 */
public class PortalServlet extends HttpServlet {
    private Log log = LogFactory.getLog(PortalServlet.class);

    /**
     * 需要显示的线程
     */
    public static String[] activeThreadFlag = { "ImportThread",
            "DirectoryScanner", "FailHandler", "UnZipThread", "StatThread" };
    public static String sampleFile = "";

    @Override
    public void destroy() {
        super.destroy();

    }

    /**
     * Only echoes the class name; no import work is done over HTTP in this servlet.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        out.println("<HTML>");
        out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
        out.println("  <BODY>");
        out.print("    This is ");
        out.print(this.getClass());
        out.println(", using the GET method");
        out.println("  </BODY>");
        out.println("</HTML>");
        out.flush();
        out.close();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        out.println("<HTML>");
        out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
        out.println("  <BODY>");
        out.print("    This is ");
        out.print(this.getClass());
        out.println(", using the POST method");
        out.println("  </BODY>");
        out.println("</HTML>");
        out.flush();
        out.close();
    }

    /**
     * @throws ServletException
     * 
     */
    public void init() throws ServletException {
        // 1.设置环境变量 ConfigManager.home
        if (!ConfigManager.bIsApp) { // 若是在容器中启动
            String root = getServletConfig().getServletContext().getRealPath(
                    "/");
            // ConfigManager appends WEB-INF to home, so it ends with a separator; not every
            // container's real path does.
            if (!root.endsWith(File.separator))
                root += File.separator;
            ConfigManager.setHome(root);
        }

        // 2.加载入库程序参数
        ParamReader reader = ParamReader.getParamReader();

        // 设置失败线程数
        final int failThreadNum = 99;
        try {

            // 3.加载IP映射
            IPUtil.composeIPMap();

            // 4.启动程序
            Set<ProcessThread> threadSet = new HashSet<ProcessThread>();
            Set<ConfigParam> params = reader.getParams();
            Iterator<ConfigParam> it = params.iterator();
            while (it.hasNext()) {
                ConfigParam param = it.next();
                if (!ConfigManager.bIsApp) {
                    log.info("非应用程序启动,接受http方式请求");
                } else {
                    log.info(new StringBuilder("启动任务,处理目录是:")
                            .append(param.getWorkDir()).toString());
                }
                log.info(new StringBuilder("入库程序版本：")
                        .append(Globals.getProgVersion()).toString());
                log.info(new StringBuilder("配置文件版本：")
                        .append(param.getVersion()).toString());
                log.info(new StringBuilder("来源系统ID：")
                        .append(param.getSourceSys()).toString());

                // 创建入库任务队列
                TaskQueue queue = new TaskQueue();
                // 创建缓存节点树
                TaskProcessor.buildAllNodeTree();
                log.info("加载缓存树完成");
                // 创建入库处理类
                TaskProcessor[] processors = new TaskProcessor[param
                        .getImpThreadNum()];

                // 创建解析存储对象池
                ParserStorerPool pool = ParserStorerPool.createPool(param
                        .getImpThreadNum() + 1);// 加一个备用
                // The pool is attached to param before the import threads, which receive the same
                // param, are created and started.
                param.setPool(pool);// 为参数设置对象池

                for (int i = 0; i < param.getImpThreadNum(); i++) {
                    processors[i] = new TaskProcessor(queue, param, i);
                    Thread importThread = new Thread(processors[i]);
                    importThread.setName(new StringBuilder("ImportThread--")
                            .append(i).toString());
                    // Import threads start before the scanner exists, so they begin with an empty
                    // queue.
                    importThread.start();

                }

                // 启动目录扫描并将目录中发现的任务加入队列中
                DirectoryScanner scanner = new DirectoryScanner(queue, param);

                startThread(scanner, "DirectoryScanner");

                StatThread stat = new StatThread(queue, param);
                startStat(param, stat);

                // These flags only choose a log line; no de-duplication module is started here.
                if (param.getHasJabbarmark() == 1) { // 判断否有需要入库排重
                    log.info("入库排重模块启动");
                } else {
                    log.info("入库排重模块不启动");
                }

                if (param.getHasSensitive() == 1) { // 判断否有需要启动过滤敏感词库
                    log.info("敏感词过滤接口启动");
                    // Sensitive words are loaded once for every ConfigParam whose flag is 1.
                    Sensitive.loadSensitives();
                } else {
                    log.info("敏感词过滤接口不启动");
                }

                // The FailHandler is created even when it is not started, because the
                // ProcessThread below holds it either way.
                FailHandler failHandler = new FailHandler(param, failThreadNum);
                if (param.getFailInternal() > 0) {
                    startThread(failHandler, "FailHandler");
                    log.info("失败扫描模块启动");
                } else {
                    log.info("失败扫描模块不启动");
                }

                if (param.getUnzipdir().length() > 0) {
                    // 解压线程
                    new UnZipThread(param).start();
                    log.info("解压模块启动");
                } else {
                    log.info("解压模块不启动");
                }

                // The ProcessThread only gathers references to this param's workers, which are
                // already running or scheduled.
                ProcessThread proThread = new ProcessThread();
                proThread.setScanner(scanner);
                proThread.setStatThread(stat);
                proThread.setProcessors(processors);
                proThread.setFailHandler(failHandler);
                proThread.setTaskQueue(queue);
                proThread.setParam(param);
                threadSet.add(proThread);

            }
            TaskMonitor moniotr = new TaskMonitor();
            // Runs once before scheduling; the monitor then runs at once (start time new Date())
            // and every 5000 ms after that.
            moniotr.cleanOtherFile();
            moniotr.setThreadSet(threadSet);
            Globals.timer.scheduleAtFixedRate(moniotr, new Date(), 5000);
            Globals.threadSet = threadSet;
        } catch (Exception e) {
            log.error("启动入库程序失败", e);
        }
    }

    /**
     * 启动入库程序统计线程
     * 
     */
    public void startStat(ConfigParam param, StatThread stat) {

        if (param.getIsIntegral() == 1) { // 1--是整点统计 0 不是整点统计
            long statInernal = 3600000;// 一个小时

            // 判断何时发起第一次整点统计
            Calendar c = Calendar.getInstance();
            // The next full hour is computed, e.g. 14:37 plus an hour is 15:37, minus 37 minutes
            // gives 15:00, with seconds and milliseconds cleared.
            c.add(Calendar.HOUR_OF_DAY, 1);
            c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Example: at 14:37:20.500 the target is 15:00:00.000, so the delay is 1,359,500 ms
            // and later runs follow every hour.
            long delay = c.getTimeInMillis() - System.currentTimeMillis();
            Globals.timer.scheduleAtFixedRate(stat, delay, statInernal);
            StatThread.initStarttime();
            log.info("入库统计线程启动");
        } else if (param.getStatInernal() != 0) {

            // The setting is in minutes: 5 becomes 300,000 ms, with the first run after one full
            // interval. A value of 0 schedules nothing, and initStarttime is not called.
            long statInernal = param.getStatInernal() * 1000 * 60;
            Globals.timer.scheduleAtFixedRate(stat, statInernal, statInernal);
            StatThread.initStarttime();
            log.info("入库统计线程启动");
        }
    }

    /**
     * 启动参数中配置的线程
     * 
     * @param task
     * @param threadName
     */
    private void startThread(Runnable task, String threadName) {
        // A named thread lets it be matched against activeThreadFlag.
        Thread sannerThread = new Thread(task);
        sannerThread.setName(threadName);
        sannerThread.start();
    }

    public static void main(String[] args) {
        try {
            // This is set before init, so init skips the container path setup and logs the work
            // directory instead.
            ConfigManager.bIsApp = true;
            // 1.有入参数时,发送控制消息或导入关联关系
            if (args.length >= 1) {
                if (args[0].equalsIgnoreCase("stop")) {
                    sendStopMessage();
                } else if (args[0].equalsIgnoreCase("reloadSensitive")) {
                    sendLoadSensitiveMessage();
                } else if (args[0].startsWith("associate=")) { // 导入稿件关联表关系
                    // The text after "associate=" is passed on; for example, associate=x passes x.
                    new ImportAssociate().impAss(args[0]
                            .substring("associate=".length()));
                }

                // Any argument, even one not recognised, ends here, so the import threads start
                // only when no arguments are given.
                System.exit(1);
            } else {
                // 2.没有入参数，启动入库线程
                new PortalServlet().init();
            }

        } catch (ServletException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void sendStopMessage() throws Exception {
        // The message goes out through Globals.sendMessage; this process only prints a notice and
        // then exits in main.
        Globals.sendMessage("stop");
        System.out.println("已发送关闭程序消息");
        System.out.println("请查看入库控制台");
    }

    private static void sendLoadSensitiveMessage() throws Exception {
        Globals.sendMessage("reloadSensitive");
        System.out.println("已发送重新加载敏感字库消息");
    }

}
