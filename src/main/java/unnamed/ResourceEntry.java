package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源条目（简单数据容器），描述资源在文件中的索引信息。
 *
 * 构造参数：
 *  - 第一个值：读取但不保存
 *  - tileX / tileY: 条目的两个数值
 *  - path: 资源路径（含当前目录前缀）
 *
 * 读取逻辑集中在静态工厂方法 `readEntries` 中。
 */
public final class ResourceEntry implements ApiHandler {
	int tileX, tileY;
	/** 资源路径（包含当前目录前缀） */
	public String path;

    /**
     * 私有构造器：由 readEntries 使用。
     */
    private ResourceEntry(final int unused, final int tileX, final int tileY, final String path) {
		this.tileX = tileX;
		this.tileY = tileY;
        this.path = path;
    }

	/**
	 * 从输入流读取资源条目列表。
	 * 格式：
	 * - count
	 * - repeat count times:
	 *   - 三个数值（第一个不保存，后两个为 tileX / tileY）
	 *   - string: relative path (完整路径为 TileMap.currentDir + path)
	 *
	 * 读取失败时返回 null。
	 */
	public static ResourceEntry[] readEntries(final InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
            final int count = GameUtil.readShort(inputStream, 1);
            final ResourceEntry[] array = new ResourceEntry[count];
			for (int i = 0; i < count; ++i) {
				// 读取单个资源条目的四个字段
                final int unused = GameUtil.readShort(inputStream, 1);
                final int tileX = GameUtil.readShort(inputStream, 1);
                final int tileY = GameUtil.readShort(inputStream, 1);
                final String relativePath = GameUtil.readString(inputStream, 0);
				// 将相对路径转换为完整路径（加上当前目录前缀）
                final String path = TileMap.currentDir + relativePath;
                array[i] = new ResourceEntry(unused, tileX, tileY, path);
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
