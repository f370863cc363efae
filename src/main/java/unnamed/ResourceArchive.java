package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ResourceArchive
 *
 * <p>资源打包 / 访问 类：</p>
 * - 多个文件打包在一个连续的资源流中。
 * - 运行时可按文件名快速定位（使用内部 hash 索引）并读取文件内容。
 * - 通过 Class.getResourceAsStream 打开 archive。
 *
 * <p>字节格式（4 字节整数的字节序由标志字节的 bit7 决定）：</p>
 * <pre>
 * Offset  Size  描述
 * 0x0000  2     文件签名 (大端，必须为 21059)
 * 0x0002  1     版本（必须为 1）
 * 0x0003  1     标志字节：bit7 表示字节序（1 = 小端，0 = 大端），低 4 位必须为 1
 * 0x0004  4     未使用字段
 * 0x0008  4     未使用字段
 * 0x000C  4     entryCount
 * 0x0010  ...   每个文件的 hash 数组 (entryCount * 4 字节)
 * ...      ...   对应的每个文件的索引项 (offset, size, 第三个值) -> 每项 12 字节
 * </pre>
 *
 * <p>索引项说明：</p>
 * - hash 数组用于快速查找文件名（使用大写文件名的 hashCode()），冲突时进行线性探测。
 * - offset：文件数据相对于索引表之后数据区起点的偏移。
 * - size：文件长度（字节）。
 * - 第三个值：读取并保存，但不使用。
 *
 * <p>本类的读取流程：</p>
 * 1. 通过资源路径打开 archive。
 * 2. 读取并校验签名、版本、标志、表头。
 * 3. 读取 hash 数组与索引数组到内存。
 * 4. 调用 readBytes(path) 时，根据 hash 定位索引并读取对应 bytes。
 *
 * 注意：读取过程假定 archive 的索引项顺序与 hash 数组对应（同下标）。
 */
public final class ResourceArchive {
    /** true：在 archive 中查找；false：直接按路径读取单个资源 */
    private static boolean useArchive = true;

    /** true：回退读取时先尝试 InputStream.reset()；reset 失败后置为 false，改为重新打开资源流 */
    private static boolean reuseStream = true;

    /** 文件名的 hash 数组（与索引项一一对应） */
    private int[] hashes;
    /** 索引项：每个文件在数据区中的相对偏移 */
    private int[] offsets;
    /** 索引项：文件大小 */
    private int[] sizes;
    /** 索引项：第三个值（读取但未使用） */
    private int[] checksums;

    /** archive 文件条目数 */
    private int entryCount;

    /** archive 的资源路径 */
    private String archivePath;

    /** 用于读取 archive 内容的输入流 */
    private InputStream stream;

    /** 当前读取位置（相对于数据区起点） */
    private int currentPosition;

    /**
     * 私有构造函数：通过静态工厂方法 open(...) 来创建实例。
     */
    private ResourceArchive() {
    }

    /**
     * 打开并解析 archive 文件，返回 ResourceArchive 实例。
     *
     * <p>流程：</p>
     * 1. 使用 resource path 打开输入流（通过 Class.getResourceAsStream）。
     * 2. 顺序读取头部字段（签名、版本、标志、两个未使用字段、entryCount）。
     * 3. 根据标志确定字节序（大/小端）。
     * 4. 读取 hash 数组与每项索引。
     * 5. 返回可用的 ResourceArchive 对象（stream 停在索引表之后）。
     *
     * @param path 资源路径
     * @return 初始化好的 ResourceArchive 实例；若路径非法、资源不存在或格式不符返回 null
     * @throws IOException 读取错误时抛出
     */
    public static ResourceArchive open(final String path) throws IOException {
        if (path == null || path.length() < 2) {
            return null;
        }

        InputStream streamHeaderTmp = null;
        if ((streamHeaderTmp = path.getClass().getResourceAsStream(path)) == null) {
            return null;
        }

        try {
            // 读取签名 (2 bytes)
            int b1 = streamHeaderTmp.read();
            int b2 = streamHeaderTmp.read();
            if ((b1 | b2) < 0)
                throw new EOFException();
            final int signature = (b1 & 0xFF) << 8 | (b2 & 0xFF);

            // 读取版本号
            final int version = readByte(streamHeaderTmp);

            // 读取标志字节：flagByte & 0x80 指示字节序，flagByte & 0x0F 为类型标志
            final int flagByte = readByte(streamHeaderTmp);
            final int endian = (flagByte & 128) >> 7;   // bit7 表示字节序：0 = big, 1 = little
            final int type = (flagByte & 15);         // 低 4 位为类型标志（必须为 1）

            // 跳过两个未使用的 4 字节字段
            readIntEndian(streamHeaderTmp, endian);
            readIntEndian(streamHeaderTmp, endian);

            // 读取文件条目数量
            final int entryCount = readIntEndian(streamHeaderTmp, endian);

            // 校验格式
            if (signature != 21059 || type != 1 || version != 1) {
                // 非法签名、类型不匹配或版本不匹配 -> 不支持的文件
                streamHeaderTmp.close();
                return null;
            }

            // 准备并填充 hash / 索引 数组
            final int[] hashes = new int[entryCount];
            final int[] offsets = new int[entryCount];
            final int[] sizes = new int[entryCount];
            final int[] checksums = new int[entryCount];

            // 读取 hash 数组（每项 4 字节）
            for (int i = 0; i < entryCount; ++i) {
                hashes[i] = readIntEndian(streamHeaderTmp, endian);
            }

            // 读取索引（offset/size/第三个值，每项 4 字节）
            for (int k = 0; k < entryCount; ++k) {
                offsets[k] = readIntEndian(streamHeaderTmp, endian);
                sizes[k] = readIntEndian(streamHeaderTmp, endian);
                checksums[k] = readIntEndian(streamHeaderTmp, endian);
            }

            // 构建并返回 ResourceArchive 对象
            final ResourceArchive ret = new ResourceArchive();
            ret.entryCount = entryCount;
            ret.hashes = hashes;
            ret.offsets = offsets;
            ret.sizes = sizes;
            ret.checksums = checksums;
            ret.archivePath = path;
            ret.stream = streamHeaderTmp;   // 后续按 offsets 定位读取
            ret.currentPosition = 0;        // 表示当前位于数据区起点

            return ret;
        } catch (Exception e) {
            // 确保在异常情况下关闭底层流以避免资源泄露
            streamHeaderTmp.close();
            throw e;
        }
    }

    /**
     * 关闭并释放相关资源。调用后 ResourceArchive 将不可再使用。
     */
    public final void close() throws IOException {
        if (archivePath == null) {
            return;
        }
        // 清空所有内部引用以帮助 GC
        hashes = null;
        offsets = null;
        sizes = null;
        checksums = null;
        archivePath = null;
        currentPosition = 0;

        if (stream != null) {
            stream.close();
        }
        stream = null;
    }

    /**
     * 根据传入路径（archive 中的逻辑路径）读取文件内容并返回字节数组。
     *
     * @param path 文件在 archive 中的逻辑路径（查找时不区分大小写）
     * @return 文件字节内容；若文件不存在则返回 null
     */
    public final byte[] readBytes(final String path) throws IOException {
        return loadBytes(path, useArchive);
    }

    /**
     * 内部实现：读取并返回 path 对应的数据。
     *
     * @param path        资源逻辑路径
     * @param fromArchive 是否在 archive 中查找（true）；false 时直接通过 Class.getResourceAsStream 读取 path 对应的资源
     * @return 文件内容，失败则 null
     */
    private byte[] loadBytes(final String path, final boolean fromArchive) throws IOException {
        // ---------- 从 archive 中读取 ----------
        if (fromArchive) {
            // 根据 hash 值快速定位索引
            final String upperPath = path.toUpperCase();
            final int hashResult = upperPath.hashCode();
            int index = (hashResult & 2147483647) % this.entryCount;
            int startHashIndex = index;

            // 线性探测以应对 hash 冲突
            while (this.hashes[index] != hashResult && (index = (index + 1) % this.entryCount) != startHashIndex) {
            }

            if (this.hashes[index] != hashResult) {
                // 未找到条目
                return null;
            }

            final int entryOffset = offsets[index];      // 文件在数据区中的偏移
            final int skip_bytes_amount = entryOffset - currentPosition; // 需要跳过的字节数（可能为负）

            // 目标在当前位置之前：需要回到起始或重新打开流
            if (skip_bytes_amount < 0) {
                try {
                    if (archivePath != null && this.stream != null) {
                        if (reuseStream) {
                            // 尝试 reset 回到起始
                            try {
                                this.stream.reset();
                            } catch (IOException e) {
                                // reset 失败时：关闭并重新打开资源流（回到 archive 起始）
                                reuseStream = false;
                                this.stream.close();
                                this.stream = this.archivePath.getClass().getResourceAsStream(this.archivePath);
                                if (this.stream == null) {
                                    throw new IOException();
                                }
                            }
                        } else {
                            // 直接关闭并重新打开流（确保读取起点在 archive 起始处）
                            if (this.stream != null) {
                                this.stream.close();
                                this.stream = null;
                            }
                            this.stream = this.archivePath.getClass().getResourceAsStream(this.archivePath);
                            if (this.stream == null) {
                                throw new IOException();
                            }
                        }
                        // 将读取位置定位到数据区（跳过头：16 bytes + hash 数组 entryCount*4 + index 数据 entryCount*12）
                        skipFully(this.stream, 16 + (this.entryCount << 4));
                        this.currentPosition = 0;
                    }
                    // 跳到文件起始偏移
                    skipFully(stream, entryOffset);
                    currentPosition = entryOffset;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                // 目标在当前位置之后：向前跳过
                currentPosition += skip_bytes_amount;
                skipFully(stream, skip_bytes_amount);
            }

            // 分配缓冲区并从流中读取长度
            final byte[] array = new byte[sizes[index]];
            this.currentPosition += sizes[index];
            // read 可能一次只返回一部分，循环读满
            int done = 0;
            int got;
            while (done < array.length && (got = stream.read(array, done, array.length - done)) > 0) {
                done += got;
            }
            return done != sizes[index] ? null : array;
        }

        // ---------- 直接读取单个资源 ----------
        InputStream input = null;
        if ((input = path.getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        final byte[] bs = new byte[input.available()];
        input.read(bs, 0, bs.length);
        input.close();
        return bs;
    }

    /**
     * 跳过 n 个字节；skip 一次可能跳得更少，所以重复直到跳完或流结束。
     */
    private static void skipFully(final InputStream inputStream, long n) throws IOException {
        long skipped;
        while (n > 0 && (skipped = inputStream.skip(n)) > 0) {
            n -= skipped;
        }
    }

    /**
     * 读取单字节。出现 EOF 则抛出 EOFException。
     */
    private static int readByte(final InputStream inputStream) throws IOException {
        final int read;
        if ((read = inputStream.read()) < 0) {
            throw new EOFException();
        }
        return read;
    }

    /**
     * 从流中读取四个字节并支持字节序转换（小端/大端）。
     *
     * @param inputStream 打开的输入流。
     * @param endian      字节序标志：0 表示大端，其它值表示小端。
     * @return 组装后的整型值。
     * @throws IOException 若读取不足四字节抛出 EOFException。
     */
    private static int readIntEndian(final InputStream inputStream, final int endian) throws IOException {
        final int n = inputStream.read();
        final int n2 = inputStream.read();
        final int n3 = inputStream.read();
        final int n4 = inputStream.read();
        if ((n | n2 | n3 | n4) < 0) {
            throw new EOFException();
        }
        // 若字节序为大端（endian == 0），则按高字节在前的顺序重组
        if (endian == 0) {
            return (n & 0xFF) << 24 | (n2 & 0xFF) << 16 | (n3 & 0xFF) << 8 | (n4 & 0xFF);
        }
        // 否则按照小端格式组装
        return (n & 0xFF) | (n2 & 0xFF) << 8 | (n3 & 0xFF) << 16 | (n4 & 0xFF) << 24;
    }
}
