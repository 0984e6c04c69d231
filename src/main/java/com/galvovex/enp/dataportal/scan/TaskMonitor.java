/*
 * Runs on a timer as the control loop for one or two cooperating server instances. Each run reads
 * command files from every ProcessThread's message directory: "stop" shuts down that pipeline, the
 * shared timer and the thread group; "pause" and "continue" switch Globals.active;
 * "reloadSensitive" reloads the sensitive-word list. After a stop, it waits until no thread whose
 * name starts with a PortalServlet.activeThreadFlag prefix is alive. Otherwise it sets
 * Globals.active from the age of the peer instance's flag file and, while active, refreshes its
 * own flag as a heartbeat.
 */
package com.galvovex.enp.dataportal.scan;

import com.galvovex.enp.dataportal.Globals;
import com.galvovex.enp.dataportal.functions.AttachmentProcesser;
import com.galvovex.enp.dataportal.functions.Sensitive;
import com.galvovex.enp.dataportal.util.DownloadUtil;
import com.galvovex.enp.dataportal.web.PortalServlet;
import com.galvovex.enp.util.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskMonitor extends TimerTask {
    private Log log = LogFactory.getLog(TaskMonitor.class);
    /**
     * Elements are cast to ProcessThread in run, so only ProcessThread instances may be placed
     * here.
     */
    private Set<?> threadSet = null;
    
    public void setThreadSet(Set<?> threadSet) {
        this.threadSet = threadSet;
    }

    /**
     * 收到 stop 消息后置位，之后每次执行都等待业务线程结束后退出
     */
    private boolean stop = false;

    @Override
    public void run() {
        if (threadSet != null) {
            Iterator<?> it = threadSet.iterator();
            while (it.hasNext()) {
                ProcessThread pt = (ProcessThread) it.next();
                String md = pt.getParam().getMessageDir();
                if (md != null && !md.equals("")) {
                    File messagedir = new File(md);
                    if (messagedir.exists()) {
                        File messages[] = messagedir.listFiles();
                        // Each file name is a command, and the file is deleted once recognised so
                        // that each command acts once; files with unrecognised names are left in
                        // place.
                        for (int i = 0; i < messages.length; i++) {
                            processThreadOP(messages[i], pt);
                        }
                    }

                }
            }
        }
        // Reached in the same run that handled "stop": a cancelled timer still lets the current
        // execution finish, so the shutdown wait happens here and no later runs follow.
        if (stop) {
            cleanOtherFile();
            try {
                boolean hasActive = false;
                do {
                    ThreadGroup tg = Thread.currentThread().getThreadGroup();
                    tg.checkAccess();
                    // enumerate may fill fewer slots than activeCount predicted, so the unused
                    // entries stay null and are skipped below.
                    Thread[] tlist = new Thread[tg.activeCount()];
                    tg.enumerate(tlist);

                    hasActive = false;

                    for (int i = 0; i < tlist.length; i++) {
                        Thread t = tlist[i];

                        // One matching thread is enough to sleep 2 s and then rescan the whole
                        // group from the start.
                        if (t != null
                                && isExistActiveThread(t.getName(),
                                        PortalServlet.activeThreadFlag)) {
                            hasActive = true;
                            try {
                                Thread.sleep(2000);//给其他线程一定等待时间
                            } catch (InterruptedException ex) {
                            }
                            break;
                        }
                    }
                } while (hasActive);// 有活跃线程，等待

            } catch (SecurityException ex) {
                log.error(ex.getMessage(), ex);
            }
            log.info("入库程序安全关闭");
            return;
        }
        File otherFile = getOtherFile();
        // A peer flag younger than 3 minutes (180000 ms) means the other instance is working, so
        // this one stays idle; a stale or missing flag lets it work.
        if (otherFile.exists()
                && System.currentTimeMillis() - otherFile.lastModified() <= 3 *60* 1000) {
            Globals.active = false;
            log.info("当前线程－－等待");
        } else {
            Globals.active = true;
            // logCounter starts at 15, so the first "working" message comes on the sixth active
            // run and then once every 21 active runs.
            if(logCounter == 20){
                log.info("当前线程－－工作!!!");
                logCounter = 0;
            }else{
                logCounter ++;
            }
        }
        if (Globals.active) {
            // Heartbeat file named after this instance's server.seq, e.g. active1.flg for seq 1,
            // which the peer reads through its own getOtherFile.
            File file = new File(ConfigManager.getConfigFilePath() + File.separator + "active" + System.getProperty("server.seq") + ".flg");
            try {
                if (!file.exists()) {
                    file.createNewFile();
                } else {
                    file.setLastModified(System.currentTimeMillis());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
    private int logCounter = 15;

    private void processThreadOP(File oper, ProcessThread pt) {

        if (oper == null || oper.getName().equals("")) {
            return;
        } else if ("stop".equalsIgnoreCase(oper.getName())) {
            log.info("检测到关闭入库程序消息");
            oper.delete();
            // Stopping order: the scanner first so nothing new is queued, then the fail handler
            // and the processors, each of whose slots is nulled in the array shared with
            // ProcessThread.
            pt.getScanner().stop();
            pt.getFailHandler().stop();

            TaskProcessor[] pts = pt.getProcessors();
            for (int j = 0; j < pts.length; j++) {
                if (pts[j] != null)
                    pts[j].stop();
                pts[j] = null;
            }

            // Clears the dedupe set, so any path still listed there may be queued again later.
            Globals.workfiles.clear();
            // The same timer also drives UnZipTask, so cancelling it ends unzipping as well as any
            // further monitor runs.
            Globals.timer.cancel();
            log.info("停止[解压线程 ]与[程序状况监视线程]");
            Globals.timer.purge();
            log.info("停止[入库统计线程]");
            // Interrupts every thread in this thread group, which wakes sleeping loops and any
            // wait in TaskQueue.get, which then returns null.
            Thread.currentThread().getThreadGroup().interrupt();// 关闭生产线程
            
            AttachmentProcesser.shutdown();
            
            DownloadUtil.shutdown();
            
            stop = true; 
            return;
        } else if ("continue".equalsIgnoreCase(oper.getName())) {
            Globals.active = true;
            try {
                if (this.getOtherFile().exists()) {
                    this.getOtherFile().delete();
                }
            } catch (Exception ex) {
                log.warn("启动继续入库异常", ex);
            }
            log.info("入库程序继续执行");
            // 启动继续文件，删除暂停用的active文件
            oper.delete();
        } else if ("pause".equalsIgnoreCase(oper.getName())) {
            // Pause works by refreshing the peer flag, so run keeps this instance idle while that
            // flag is under 3 minutes old; "continue" deletes the flag.
            Globals.active = false;
            try {
                if (!this.getOtherFile().exists()) {
                    this.getOtherFile().createNewFile();
                } else {
                    this.getOtherFile().setLastModified(
                            System.currentTimeMillis());
                }
            } catch (Exception ex) {
                log.warn("暂停程序异常", ex);
            }
            log.info("入库程序暂停,若没有线程在入,则可以关闭程序");
            oper.delete();
        } else if ("reloadSensitive".equalsIgnoreCase(oper.getName())) {
            log.info("检测到加载敏感字库程序消息");
            oper.delete();
            Sensitive.loadSensitives();
        }
    }

    private File getOtherFile() {
        File otherFile = null;
        // Seq "1" watches active2.flg, and any other value, including an unset property, watches
        // active1.flg.
        if ("1".equals(System.getProperty("server.seq"))){
            otherFile = new File(ConfigManager.getConfigFilePath() + File.separator + "active2.flg");
        }
        else {
            otherFile = new File(ConfigManager.getConfigFilePath() + File.separator + "active1.flg");
        }
        
        return otherFile;
    }

    public void cleanOtherFile() {
        try {
            if (this.getOtherFile().exists()) {
                this.getOtherFile().delete();
            }
        } catch (Exception ex) {
            log.warn("清除标记异常", ex);
        }
    }
    
    /**
     * Prefix match: true when the name starts with any flag, and false for a null name or a null
     * flag array, e.g. "Import-3" matches the prefix "Import".
     */
    private boolean isExistActiveThread(String threadName, String[] activeflag) {
        if (threadName == null || activeflag == null) {
            return false;
        }
        
        boolean found = false;
        for (int i=0;i<activeflag.length;i++) {
            if (threadName.startsWith(activeflag[i])) {
                found = true;
                break;
            }
        }
        
        return found;
    }
}
