/*
 * Appends timestamped text lines to one log file per calendar day under a "log" directory, and
 * keeps only the files named for the last seven days. After construction, all writing runs as
 * tasks on a single background thread, so lines are written in submission order. Before each write
 * the stored day is compared with the current one; on a change the old writer is closed, stale
 * files are removed and a new file is opened.
 */
package com.hc.hctrader.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将日志输出到文件的工具类
 */
public class FileLogger {

    private LogWriter writer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * closeWriter sets it back to null.
     */
    static volatile FileLogger instance;

    /**
     * 获取该类的单例
     * @return FileLogger的单例
     */
    public static FileLogger getInstance() {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new FileLogger();
                }
            }
        }
        return instance;
    }

    private Calendar calendar;


    public FileLogger() {
        calendar = Calendar.getInstance();

        openTodayWriter();
    }


    /**
     * 打开今天的日志文件
     */
    private void openTodayWriter() {
        try {
            // 关闭前一天的writer
            if (writer != null) {
                writer.closeFile();
            }
            cleanOldLogs();
            // Failures here are only printed; writeLog opens the file again when a later write
            // hits a null writer or an I/O error.
            writer = new LogWriter(logFileFor(calendar.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取日志文件目录
     *
     * @return File
     */
    private File getLogDir() {
        File base = FileUtils.getExternalDir();
        File logDir = new File(base, "log");

        if (logDir.exists() && logDir.isFile()) { // 如果存在但是不是目录，删除
            logDir.delete();
        }

        if (!logDir.exists()) { // 如果不存在，创建目录
            logDir.mkdirs();
        }

        return logDir;
    }


    /**
     * 为指定日期构建日志文件
     *
     * @param date 指定的日期
     * @return File
     */
    private File logFileFor(Date date) {
        return FileUtils.createFileIfAbsent(getLogDir(), fileNameFor(date));
    }

    
    /**
     * 根据日期生成日志文件名
     *
     * @param date 指定的日期
     * @return String
     */
    private String fileNameFor(Date date) {
        return dateFormat.format(date) + ".log";
    }
    
    
    /**
     * 删除7天以前的日志文件
     */
    private void cleanOldLogs() {
        File dir = getLogDir();
        // Uses the current clock rather than the calendar field, so retention is counted back from
        // the moment of cleanup.
        Calendar calendar = Calendar.getInstance();
        Set<String> files = new HashSet<String>();
        int days = 7; // 最近七天的日志文件保留
        
        // Collects seven names, for today and the six days before it, each ending in ".log"; every
        // other entry in the directory is deleted.
        for (int i = 0; i < days; i++) {
            files.add(fileNameFor(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        
        File[] logFiles = dir.listFiles();
        if (logFiles != null) {
        	for (File logFile : logFiles) {
                if (!files.contains(logFile.getName())) {
                    logFile.delete();
                }
            }
        }
    }


    /**
     * 向文件中写入日志内容
     *
     * @param line 要写入文件中的日志内容
     */
    public void writeLog(final String line) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Calendar currentTime = Calendar.getInstance();
                    // Only the day-of-month numbers are compared; when they differ the stored
                    // calendar is replaced and today's file is opened.
                    if (calendar.get(Calendar.DAY_OF_MONTH) != currentTime.get(Calendar.DAY_OF_MONTH)) {
                        // 关闭前一天的Logger，重新创建文件
                        calendar = currentTime;
                        openTodayWriter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    writer.writeLine(line);
                } catch (NullPointerException e) { // writer空指针，肯定是没有正常打开writer，重新创建
                    openTodayWriter();
                    try {
                        writer.writeLine(line);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                    // For other errors the writer is closed and rebuilt for the stored day; the
                    // line that failed is not written again here.
                    e.printStackTrace();
                    if (writer != null) {
                        writer.closeFile();
                    }
                    try {
                        writer = new LogWriter(logFileFor(calendar.getTime()));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * 关闭日志写入的文件
     */
    public void closeWriter() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Running this on the executor means every line queued before this call is written
                // before the file closes.
                if (writer != null) {
                    writer.closeFile();
                }
                // After this, getInstance returns a new logger with its own thread and writer.
                instance = null;
                writer = null;
            }
        });
    }


    private static class LogWriter {
        private BufferedWriter fileWriter;
        private SimpleDateFormat timeFormat;

        /**
         * 创建实例，以追加方式打开日志文件
         *
         * @param logFile 写入的日志文件
         * @throws IOException 文件IO错误
         */
        private LogWriter(File logFile) throws IOException {
            timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -- ");
            if (!logFile.isFile()) {
                throw new IllegalArgumentException("file 必须是文件类型");
            }

            // Opens in append mode, so a restart on the same day continues the existing file.
            fileWriter = new BufferedWriter(new FileWriter(logFile, true));
        }


        /**
         * 将日志写入到文件中
         *
         * @param line 要写入的日志
         * @throws IOException 文件IO错误
         */
        public void writeLine(String line) throws IOException {
            fileWriter.write(timeFormat.format(new Date(System.currentTimeMillis())));
            fileWriter.write(line);
            fileWriter.newLine();
            // Flushing after each line puts it in the file at once instead of waiting for the
            // buffer to fill.
            fileWriter.flush();
        }


        /**
         * 关闭文件
         */
        private void closeFile() {
            // Flush and close are tried separately, so a flush failure does not skip the close.
            try {
                fileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
