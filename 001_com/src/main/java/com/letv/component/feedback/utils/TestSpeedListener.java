package com.letv.component.feedback.utils;

/**
 * Callbacks for TestSpeedTask, invoked on the UI thread.
 */
public interface TestSpeedListener {

    /**
     * 测试完成执行的任务
     * @param value 　测试结果
     * @param speed 　传递进来的参数
     */
    public void onFinish(String value, Long speed);

    /**
     * 开始测试
     */
    public void onTestSpeedStart();

    /**
     * 测试下载失败后执行的任务
     * @param e 　传递进来的异常原因
     */
    public void onTestError(Throwable e);
}
