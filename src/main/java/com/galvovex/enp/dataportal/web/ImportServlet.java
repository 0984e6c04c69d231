/*
 * Receives article XML pushed by an external sender over HTTP, stores it, and answers with a GBK
 * XML result listing the stored source ids. doPost drives the flow: getStream wraps the request
 * body as a UTF-8 reader, getDocument parses it and closes that reader, and a CommonArticleParser
 * and ConnonArticleStorer then work with the first ConfigParam from ParamReader. When storing
 * succeeds, backupxml writes one copy of the document per returned id, using changeEncod to turn a
 * GBK temporary file into the final UTF-8 file. Successes and failures are counted through
 * StatThread, and a failure is answered with a single sourceid of 0.
 */
package com.galvovex.enp.dataportal.web;

import com.galvovex.enp.dataportal.functions.StatThread;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.param.ParamReader;
import com.galvovex.enp.dataportal.parse.CommonArticleParser;
import com.galvovex.enp.dataportal.parse.WebParser;
import com.galvovex.enp.dataportal.store.ConnonArticleStorer;
import com.galvovex.enp.dataportal.store.Storer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 
 * 处理外部主动推入的xml
 *
 */
public class ImportServlet extends HttpServlet {
    private Log log = LogFactory.getLog(ImportServlet.class);

    /**
     * GBK here matches the encoding declared in the XML prolog that doPost writes into the
     * response.
     */
    private static final String CONTENT_TYPE = "text/html; charset=GBK";

    /**
     * URL访问处理
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests take the same path as POST, so a body sent with GET is parsed and stored
        // too.
        doPost(request, response);
    }

    /**
     * POST访问处理
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        System.out.println("收到处理请求");
        // 初始化变量: 每个请求各自的结果
        boolean flag = true;
        String outMessage = "success";

        // 设置编码
        response.setContentType(CONTENT_TYPE);

        Reader requestReader = null;
        Document requestDoc = null;
        // The yyyyMMdd string is shared by the parser, the storer and the backup path, so each
        // backup lands in a folder named after the day the request arrived.
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());

        PrintWriter out = response.getWriter();
        StringBuffer resultSb = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"GBK\"?>");
        long[] sourceIds = null;
        ConfigParam param = null;
        // Each inner catch clears flag and rethrows, so the outer catch logs the error once and
        // counts one failed file.
        try {
            /** 获得request的reader */
            try {
                requestReader = getStream(request);
            } catch (RuntimeException e) {
                flag = false;
                outMessage = "传入参数错误";
                throw e;
            }
            // getStream returns null only when request.getInputStream throws; flag is cleared here
            // but processing carries on to the parse step.
            if (requestReader == null) {
                flag = false;
                outMessage = "获得request的reader错误:null";
                log.warn("获得request的reader错误:null");
            }
            /** 获得request的xml解析后的结果 */
            try {
                // getDocument turns any parse error into an IOException with a fixed message, and
                // that message is what ends up in outMessage.
                requestDoc = getDocument(requestReader);
            } catch (Exception e1) {
                flag = false;
                outMessage = e1.getMessage();
                throw e1;
            }
            if (requestDoc == null) {
                flag = false;
                outMessage = "获得request的Document错误:null";
                log.warn("获得request的Document错误:null");
            }

            /** 解析xml */
            WebParser p = new CommonArticleParser();

            // Only the first ConfigParam that the set's iterator yields is used; an empty set
            // makes next() throw, and the outer catch handles it.
            param = ParamReader.getParamReader().getParams().iterator().next();
            EnpModel enp = (EnpModel) p.parser(requestDoc, param, dateStr);
            if (enp == null) {
                flag = false;
                outMessage = "获得enp的错误:null";
                log.warn("获得enp的错误:null");
            }
            /** 存储数据 */
            Storer storer = new ConnonArticleStorer();
            try {
                // The returned ids drive the response: each becomes a sourceid element and the
                // name of a backup file.
                sourceIds = storer.store(enp, param, -1, null, dateStr);
                // The success counter moves only when store returns without throwing.
                StatThread.incrSuccessFileNum();
            } catch (Exception e) {
                flag = false;
                outMessage = new StringBuilder("存储数据出错!").append(e.getMessage())
                        .toString();
                log.warn(outMessage);
                throw e;
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
            log.error(new StringBuilder("入库失败!").append(e.getMessage())
                    .toString(), e);
            StatThread.incrFailFileNum();
        }

        // 输出响应结果
        resultSb.append("<result>");
        // Example: ids {101, 102} produce
        // <result><sourceid>101</sourceid><sourceid>102</sourceid></result>, plus backups 101.xml
        // and 102.xml.
        if (flag) {
            // <sourceid>xxxx</sourceid>
            for (int i = 0; i < sourceIds.length; i++) {
                resultSb.append(new StringBuilder("<sourceid>")
                        .append(sourceIds[i]).append("</sourceid>").toString());
                // A backup needs a ConfigParam for its backup directory, so it is skipped when
                // none was read.
                if (param != null)
                    backupxml(param, dateStr, requestDoc,
                            sourceIds[i] + ".xml");
            }
        } else {
            // <sourceid>0</sourceid>
            resultSb.append("<sourceid>0</sourceid>");

        }
        resultSb.append("</result>");

        log.info(new StringBuilder("returnXML = ").append(resultSb.toString())
                .toString());

        out.println(resultSb.toString());

        out.flush();
        out.close();
    }

    private Document getDocument(Reader reader) throws IOException {
        log.debug("getDocument开始执行");
        SAXReader builder = new SAXReader();
        Document ret = null;
        // Turning off external general and parameter entities and external DTD loading keeps the
        // parser from fetching files or URLs named inside the pushed XML.
        try {
            // 禁止加载外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ret = builder.read(reader);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.debug("读取流中的XML文档出现错误！", ex);
            ret = null;
            throw new IOException("读取流中的XML文档出现错误！");
        } finally {
            // The reader is closed whether or not parsing succeeds, so the request body can be
            // read only once per request.
            IOUtils.closeQuietly(reader);
        }

        return ret;
    }

    /**
     * The body is always decoded as UTF-8, whatever charset the request declares.
     */
    private Reader getStream(HttpServletRequest request) throws IOException {
        log.debug("getStream开始执行");
        InputStream requestIn = null;
        BufferedReader retReader = null;
        InputStreamReader requestInReader = null;
        try {
            requestIn = request.getInputStream();
        } catch (Exception ex) {
            log.warn("request 流获取失败", ex);
            return null;
        }

        if (requestIn == null) {
            log.warn("request 获得的 InputStream 为空!");
        }

        requestInReader = new InputStreamReader(requestIn, "UTF-8");
        retReader = new BufferedReader(requestInReader);

        return retReader;
    }

    // 将控制字符替换为空格，并还原常见的转义字符
    @SuppressWarnings("unused")
    private static String filterXml(String xml) {
        char t1 = 8;
        char t2 = 5;
        char t3 = 4;
        char t4 = 3;
        char t5 = 7;
        char t6 = 1;
        char t7 = 2;
        char t8 = 6;
        char t9 = 9;

        xml = xml.replace(t1, ' ');
        xml = xml.replace(t2, ' ');
        xml = xml.replace(t3, ' ');
        xml = xml.replace(t4, ' ');
        xml = xml.replace(t5, ' ');
        xml = xml.replace(t6, ' ');
        xml = xml.replace(t7, ' ');
        xml = xml.replace(t8, ' ');
        xml = xml.replace(t9, ' ');

        // replaceAll takes regular expressions, but these patterns contain no metacharacters, so
        // they match literally.
        xml = xml.replaceAll("&amp;", "&");
        xml = xml.replaceAll("&lt;", "<");
        xml = xml.replaceAll("&gt;", ">");
        xml = xml.replaceAll("&quot;", "\"\"");
        return xml;
    }

    /**
     * Builds the path backupDir/yyyyMMdd/filename; for id 101 that is backupDir/<day>/101.xml,
     * with 101.xml.ansi as the temporary file beside it.
     */
    private void backupxml(ConfigParam param, String dateStr,
            Document requestDoc, String filename) {
        String filepath = "none";
        Writer fw = null;
        try {
            filepath = param.getBackupDir() + "/" + dateStr + "/" + filename;

            File fileansi = new File(filepath + ".ansi");
            File fileutf8 = new File(filepath);

            // forceMkdir creates the day folder and any missing parents before either file is
            // created.
            FileUtils.forceMkdir(fileansi.getParentFile());

            if (!fileansi.exists())
                fileansi.createNewFile();
            if (!fileutf8.exists())
                fileutf8.createNewFile();

            // The document is first written to a temporary .ansi file in GBK, which changeEncod
            // then reads back as GBK and writes out as UTF-8.
            fw = new OutputStreamWriter(new FileOutputStream(fileansi), "GBK");
            requestDoc.write(fw);
            // fw is closed before changeEncod reads the temporary file, so every written byte is
            // flushed to disk first.
            IOUtils.closeQuietly(fw);

            changeEncod(fileansi.getAbsolutePath(), fileutf8, "gbk", "utf-8");
            FileUtils.deleteQuietly(fileansi);

        } catch (IOException e) {
            log.error(
                    new StringBuilder("备份xml文件出错,filepath=")
                            .append(filepath).toString(), e);
            return;
        } finally {
            IOUtils.closeQuietly(fw);
        }

    }

    /**
     * The first argument is the path that is read and the second is the file that is written;
     * characters are copied one at a time through 1024-character buffers.
     */
    private void changeEncod(String newxmlFile, File srcf, String srcEncoding,
            String destEncoding) {
        InputStream ips = null;
        InputStreamReader ipsr = null;
        OutputStream ops = null;
        OutputStreamWriter opsr = null;
        BufferedReader bri = null;
        BufferedWriter bwo = null;

        try {
            ips = new FileInputStream(newxmlFile);
            ipsr = new InputStreamReader(ips, srcEncoding);

            ops = new FileOutputStream(srcf);
            opsr = new OutputStreamWriter(ops, destEncoding);

            bri = new BufferedReader(ipsr, 1024);
            bwo = new BufferedWriter(opsr, 1024);

            int ch = bri.read();
            while (ch != -1) {
                bwo.write(ch);
                ch = bri.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, because any of them may still be null if
            // opening failed early, and one failed close must not skip the others.
            try {
                bwo.close();
            } catch (Exception e) {
            }
            try {
                bri.close();
            } catch (Exception e) {
            }
            try {
                opsr.close();
            } catch (Exception e) {
            }
            try {
                ipsr.close();
            } catch (Exception e) {
            }
            try {
                ops.close();
            } catch (Exception e) {
            }
            try {
                ips.close();
            } catch (Exception e) {
            }
        }

    }
}
