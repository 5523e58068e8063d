/*
 * Stores message log events in a local SQLite table and triggers batch uploads. recordLog writes
 * each event on a pool thread and uploads once 30 or more rows are stored. A Timer created with
 * the singleton also uploads any pending rows every five minutes. Both paths hand off to the same
 * ConnectionQueue.
 */
package com.zalvilix.wchat.countly;

import com.zalvilix.wchat.util.StandardThreadExecutor;

import java.util.Timer;
import java.util.TimerTask;

public class LogCollect {
    private ConnectionQueue queue_;
    private LogDbManager dbManager;
    private static LogCollect sharedInstance_;
    private Timer timer_;

    /**
     * synchronized, so two first callers cannot create two instances and two timers.
     */
    public static synchronized LogCollect getInstance() {
        if (sharedInstance_ == null) {
            sharedInstance_ = new LogCollect();
        }// 如果为空，重新创建对象，否则直接返回sharedInstance_对象
        return sharedInstance_;
    }

    private LogCollect() {
        queue_ = new ConnectionQueue();
        dbManager = LogDbManager.getInstance();
        timer_ = new Timer();// 定时器
        // 300 * 1000 ms is five minutes, used both for the first delay and for the period;
        // java.util.Timer runs the task on its own thread.
        timer_.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimer();
            }
        }, 300 * 1000, 300 * 1000);// 定时5分钟
    }

    public void recordLog(final LogEvent logEvent) {
        // Any failure to submit to the pool, errors included, is swallowed, and the event is then
        // never written.
        try {
            // 使用线程池执行
            StandardThreadExecutor.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dbManager != null) {// 写入数据库
                            dbManager.replaceLog(logEvent.toString());
                            // The count is read after every insert, so each event recorded while
                            // 30 or more rows remain triggers another upload call.
                            if (dbManager.getLogCount() >= 30) {
                                queue_.recordLogs();// 上传日志
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable ex) {
        }
    }

    private void onTimer() {
        try {// 每隔5分钟就执行
            if (dbManager != null) {
                // 获取数据库记录数
                int count = dbManager.getLogCount();
                // Unlike recordLog, any non-zero count uploads here, so small batches are flushed
                // within five minutes.
                if (count > 0) {
                    queue_.recordLogs();
                }
            }
        } catch (Exception e) {
        }
    }
}
