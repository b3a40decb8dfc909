/*
 * Holds one thread-pool sample for a host, with ID, IP and CREATETIME. It records the pool type
 * plus live, queued, active, rejected, largest and completed counts. With a single THREAD_TYPE
 * field, one object covers one pool type, so several pools on one host need one object each.
 * Values are Strings behind plain accessors, with no equality or table mapping.
 */
package weaver.monitor.rule.common.entity;

public class ESThreadPoolData {
    private String ID;
    private String IP;
    //线程池类型
    private String THREAD_TYPE;
    //存活的线程数
    private String THREAD_COUNT;
    //排队的线程数
    private String THREAD_QUEUE;
    //正在执行的任务线程数
    private String THREAD_ACTIVE;
    //拒绝执行的任务数
    private String THREAD_REJECTED;
    //峰值
    private String THREAD_LARGEST;
    //已完成的任务数
    private String THREAD_COMPLETED;
    /**
     * A text timestamp, set by whoever builds the sample.
     */
    private String CREATETIME;


    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    /**
     * THREAD_TYPE is what tells pools apart, so matching on it must use the exact stored text.
     */
    public String getTHREAD_TYPE() {
        return THREAD_TYPE;
    }

    public void setTHREAD_TYPE(String THREAD_TYPE) {
        this.THREAD_TYPE = THREAD_TYPE;
    }

    public String getTHREAD_COUNT() {
        return THREAD_COUNT;
    }

    public void setTHREAD_COUNT(String THREAD_COUNT) {
        this.THREAD_COUNT = THREAD_COUNT;
    }

    public String getTHREAD_QUEUE() {
        return THREAD_QUEUE;
    }

    public void setTHREAD_QUEUE(String THREAD_QUEUE) {
        this.THREAD_QUEUE = THREAD_QUEUE;
    }

    public String getTHREAD_ACTIVE() {
        return THREAD_ACTIVE;
    }

    public void setTHREAD_ACTIVE(String THREAD_ACTIVE) {
        this.THREAD_ACTIVE = THREAD_ACTIVE;
    }

    /**
     * The rejected and completed counts are text and stay null until set. Any comparison must
     * parse them and handle null first.
     */
    public String getTHREAD_REJECTED() {
        return THREAD_REJECTED;
    }

    public void setTHREAD_REJECTED(String THREAD_REJECTED) {
        this.THREAD_REJECTED = THREAD_REJECTED;
    }

    public String getTHREAD_LARGEST() {
        return THREAD_LARGEST;
    }

    public void setTHREAD_LARGEST(String THREAD_LARGEST) {
        this.THREAD_LARGEST = THREAD_LARGEST;
    }

    public String getTHREAD_COMPLETED() {
        return THREAD_COMPLETED;
    }

    public void setTHREAD_COMPLETED(String THREAD_COMPLETED) {
        this.THREAD_COMPLETED = THREAD_COMPLETED;
    }

    public String getCREATETIME() {
        return CREATETIME;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }
}
