package unnamed;

/**
 * 保存两个 ApiCall 引用的简单容器。
 */
public final class ViewPair implements ApiHandler {
	/** 第一个 ApiCall */
	public ApiCall caller;
	/** 第二个 ApiCall */
	public ApiCall callee;

    @Override
    public final void callApi(ApiCall call, String cmd) {
    }
}
