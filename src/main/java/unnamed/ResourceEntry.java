package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源条目（简单数据容器），描述资源在文件中的索引信息。
 *
 * 构造参数：
 *  - 第一个值：读取但不保存
 *  - offsetX / offsetY: 条目的两个数值
 *  - path: 资源路径（含当前目录前缀）
 *
 * 读取逻辑集中在静态工厂方法 `readEntries` 中。
 */
public final class ResourceEntry implements ApiHandler {
	int offsetX, offsetY;
	/** 资源路径（包含当前目录前缀） */
	public String path;

    /**
     * 私有构造器：由 readEntries 使用。
     */
    private ResourceEntry(final int n, final int n2, final int offsetY, final String path) {
		this.offsetX = n2;
		this.offsetY = offsetY;
        this.path = path;
    }

	/**
	 * 从输入流读取资源条目列表。
	 * 格式：
	 * - count
	 * - repeat count times:
	 *   - 三个数值（第一个不保存，后两个为 offsetX / offsetY）
	 *   - string: relative path (完整路径为 TileMap.currentDir + path)
	 *
	 * 读取失败时返回 null。
	 */
	public static ResourceEntry[] readEntries(final InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
            final int short1 = GameUtil.readShort(inputStream, 1);
            final ResourceEntry[] array = new ResourceEntry[short1];
			for (int i = 0; i < short1; ++i) {
				// 读取单个资源条目的四个字段
                final int short2 = GameUtil.readShort(inputStream, 1);
                final int short3 = GameUtil.readShort(inputStream, 1);
                final int short4 = GameUtil.readShort(inputStream, 1);
                final String readString = GameUtil.readString(inputStream, 0);
				// 将相对路径转换为完整路径（加上当前目录前缀）
                final String path = TileMap.currentDir + readString;
                array[i] = new ResourceEntry(short2, short3, short4, path);
            }
			return array;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

    @Override
    public final void callApi(ApiCall call, String cmd) {
    }
}
