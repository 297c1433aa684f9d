/*
 * Holds paging request fields, starting at index 1 with 10 items per page; the setters accept any
 * value without checking it.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.params;

/**
 * 增加分页逻辑的参数 index和count
 */
public final class PagingParams {
	int index = 1;
	int count = 10;

	public final int getCount() {
		return count;
	}

	public final int getIndex() {
		return index;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final void setIndex(int index) {
		this.index = index;
	}
}
