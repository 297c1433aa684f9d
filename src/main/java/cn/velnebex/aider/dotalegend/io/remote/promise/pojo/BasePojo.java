/*
 * Common base for parsed response objects, providing a validation hook and a field counter.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public class BasePojo {
    protected void checkMissing() throws IllegalAccessException, ApiException {

    }

    /**
     * getFields counts public fields, inherited ones included; for a CommentPojo this gives 2.
     */
    protected int getFieldCount() {
        return this.getClass().getFields().length;
    }
}
