import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the game's binary resources in src/main/resources from the readable sources in tools/res (and the
 * tests' in src/test/resources from tools/test-res). Run from the project folder: java tools/MakeResources.java
 *
 *   tools/res/NAME.rc/PATH.txt   a script listing, assembled and packed as entry "/PATH" of archive "/NAME.rc"
 *   tools/res/PATH.db.txt        a table, written as the DataTable file "/PATH.db"
 *   tools/res/PATH.m.txt         a map, written as "/PATH.m" (see map());  PATH.tls.txt: a tile set (see tileset())
 *   tools/res/images*.txt        lines "path width height [rrggbb]": blank placeholder PNGs (one colour)
 *   tools/res/sounds*.txt        lines "path": minimal MIDI files (one short note)
 * The layouts are the ones the README describes.
 */
public class MakeResources {
    static Path src, out;

    public static void main(String[] args) throws Exception {
        build("tools/res", "src/main/resources");
        build("tools/test-res", "src/test/resources");
    }

    static void build(String from, String to) throws Exception {
        src = Paths.get(from);
        out = Paths.get(to);
        if (!Files.isDirectory(src)) return;
        List<Path> all = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.walk(src)) { s.forEach(all::add); }
        Collections.sort(all);
        for (Path p : all) {
            String rel = src.relativize(p).toString().replace('\\', '/');
            if (Files.isDirectory(p) && rel.endsWith(".rc")) archive(p, rel);
            else if (rel.endsWith(".db.txt")) write(strip(rel), table(read(p)));
            else if (rel.endsWith(".sprite.txt")) write(strip(rel), sprite(read(p)));
            else if (rel.endsWith(".m.txt")) write(strip(rel), map(read(p)));
            else if (rel.endsWith(".tls.txt")) write(strip(rel), tileset(read(p)));
        }
        for (String line : manifests("images")) {
            String[] f = line.split("\\s+");
            BufferedImage img = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_ARGB);
            if (f.length > 3) for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++)
                img.setRGB(x, y, 0xFF000000 | Integer.parseInt(f[3], 16));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            write(f[0], b.toByteArray());
        }
        for (String line : manifests("sounds")) write(line.trim(), midi());
    }

    static String strip(String rel) { return "/" + rel.substring(0, rel.length() - 4); }

    static List<String> read(Path p) throws IOException { return Files.readAllLines(p, StandardCharsets.UTF_8); }

    static List<String> manifests(String kind) throws IOException {
        List<String> r = new ArrayList<>();
        try (DirectoryStream<Path> d = Files.newDirectoryStream(src, kind + "*.txt")) {
            for (Path p : d) r.addAll(lines(p));
        }
        return r;
    }

    static List<String> lines(Path p) throws IOException {
        List<String> r = new ArrayList<>();
        if (Files.exists(p)) for (String l : read(p)) { l = l.trim(); if (!l.isEmpty() && !l.startsWith("#")) r.add(l); }
        return r;
    }

    static void write(String path, byte[] data) throws IOException {
        Path f = out.resolve(path.substring(1));
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        System.out.println(path + " " + data.length);
    }

    // ---- .rc archive: "RC", version 1, flags 0x01 (big-endian), two unused ints, n, hashes, index, data
    static void archive(Path dir, String rel) throws Exception {
        List<String> names = new ArrayList<>();
        List<byte[]> datas = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                if (Files.isDirectory(p) || !p.toString().endsWith(".txt")) continue;
                String name = "/" + dir.relativize(p).toString().replace('\\', '/');
                names.add(name.substring(0, name.length() - 4));
                datas.add(Assembler.assemble(read(p), p.toString()));
            }
        }
        int n = names.size();
        int[] hash = new int[n], off = new int[n], size = new int[n];
        boolean[] used = new boolean[n];
        int pos = 0;
        for (int i = 0; i < n; i++) {
            int h = names.get(i).toUpperCase().hashCode();
            int slot = (h & 0x7FFFFFFF) % n;
            while (used[slot]) slot = (slot + 1) % n;
            used[slot] = true;
            hash[slot] = h; off[slot] = pos; size[slot] = datas.get(i).length;
            pos += datas.get(i).length;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0x5243); o.writeByte(1); o.writeByte(1); o.writeInt(0); o.writeInt(0); o.writeInt(n);
        for (int i = 0; i < n; i++) o.writeInt(hash[i]);
        for (int i = 0; i < n; i++) { o.writeInt(off[i]); o.writeInt(size[i]); o.writeInt(0); }
        for (byte[] d : datas) o.write(d);
        write("/" + rel, b.toByteArray());
    }

    // ---- .db table: first line "key K", second line the column types (u8 u16 i32 str) with optional ":name",
    // then one row a line, values separated by "|".
    static byte[] table(List<String> src) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : src) if (!s.trim().isEmpty() && !s.startsWith("#")) l.add(s);
        int key = Integer.parseInt(l.get(0).trim().split("\\s+")[1]);
        String[] cols = l.get(1).trim().split("\\s+");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0x4442); o.writeByte(1); o.writeByte(1); o.writeInt(0);
        o.writeByte(key); o.writeByte(cols.length); o.writeShort(l.size() - 2);
        String[] types = { "u8", "u16", "i32", "str" };
        int[] type = new int[cols.length];
        for (int c = 0; c < cols.length; c++) {
            String[] tn = cols[c].split(":");
            type[c] = Arrays.asList(types).indexOf(tn[0]) + 1;
            if (type[c] == 0) throw new IOException("bad column type " + cols[c]);
            o.writeByte(type[c]);
            utf16(o, tn.length > 1 ? tn[1] : "c" + c);
        }
        for (String row : l.subList(2, l.size())) {
            String[] v = row.split("\\|", -1);
            if (v.length != cols.length) throw new IOException("row has " + v.length + " values: " + row);
            for (int c = 0; c < cols.length; c++) {
                String s = v[c].trim();
                switch (type[c]) {
                    case 1: o.writeByte(Integer.parseInt(s)); break;
                    case 2: o.writeShort(Integer.parseInt(s)); break;
                    case 3: o.writeInt(Integer.parseInt(s)); break;
                    default: utf16(o, s);
                }
            }
        }
        return b.toByteArray();
    }

    static void utf16(DataOutputStream o, String s) throws IOException {
        o.writeShort(s.length() * 2);
        for (int i = 0; i < s.length(); i++) o.writeChar(s.charAt(i));
    }

    // ---- .sprite: lines "action" start an animation row, lines "sx sy w h dx dy ax ay" add a frame to it
    static byte[] sprite(List<String> src) throws IOException {
        List<List<String[]>> actions = new ArrayList<>();
        for (String l : src) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.equals("action")) actions.add(new ArrayList<>());
            else actions.get(actions.size() - 1).add(l.split("\\s+"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(actions.size());
        for (List<String[]> a : actions) {
            o.writeShort(a.size());
            for (String[] f : a) for (int i = 0; i < 8; i++) o.writeShort(Integer.parseInt(f[i]));
        }
        return b.toByteArray();
    }

    // ---- .m map (little-endian), from the text form:
    //   size COLS ROWS                      map size in 24-px cells
    //   tileset /NAME                       one a line, numbered 1.. in order: "/tilesets/NAME.tls" + ".png"
    //   tile C SET ID [TRANSFORM]           character C in a layer grid = tile ID (0-based) of tile set SET
    //   layer | layer empty | layer none    layer 0, then layer 1: "layer" is followed by ROWS lines of COLS
    //                                       characters ('_' = empty cell); "empty" = all empty; "none" = absent
    //   npc COL ROW PATH                    entity kind 1 (NormalNpc running script PATH)
    //   enemy COL ROW PATH                  entity kind 2 (EnemyNpc)
    //   deco COL ROW PATH ACTION PASS       entity kind 4 (looping sprite PATH.sprite/.png, PASS 0 below, 1 above)
    //   trigger COL ROW RELPATH             object: its script (map folder + RELPATH) runs when stepped on
    static byte[] map(List<String> src) throws IOException {
        ByteArrayOutputStream layers = new ByteArrayOutputStream(), ents = new ByteArrayOutputStream(), objs = new ByteArrayOutputStream();
        List<String> sets = new ArrayList<>();
        Map<Character, Integer> tiles = new HashMap<>();
        int cols = 0, rows = 0, nLayers = 0, nEnts = 0, nObjs = 0;
        for (int i = 0; i < src.size(); i++) {
            String l = src.get(i).trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] w = l.split("\\s+");
            switch (w[0]) {
                case "size": cols = Integer.parseInt(w[1]); rows = Integer.parseInt(w[2]); break;
                case "tileset": sets.add(w[1]); break;
                case "tile":
                    tiles.put(w[1].charAt(0), (Integer.parseInt(w[2]) << 12) | ((w.length > 4 ? Integer.parseInt(w[4]) : 0) << 9) | (Integer.parseInt(w[3]) + 1));
                    break;
                case "layer":
                    nLayers++;
                    if (w.length > 1 && w[1].equals("none")) { layers.write(0); break; }
                    layers.write(1); le16(layers, cols); le16(layers, rows);
                    for (int r = 0; r < rows; r++) {
                        String g = w.length > 1 ? null : src.get(++i).trim();
                        if (g != null && g.length() != cols) throw new IOException("map: row " + r + " is not " + cols + " wide: " + g);
                        for (int c = 0; c < cols; c++) {
                            char ch = g == null ? '_' : g.charAt(c);
                            Integer v = ch == '_' ? Integer.valueOf(0) : tiles.get(ch);
                            if (v == null) throw new IOException("map: no tile " + ch);
                            le16(layers, v);
                        }
                    }
                    break;
                case "npc": case "enemy": case "deco":
                    nEnts++;
                    ents.write(w[0].equals("npc") ? 1 : w[0].equals("enemy") ? 2 : 4);
                    ents.write(w[0].equals("deco") ? Integer.parseInt(w[4]) : 0);
                    le16(ents, Integer.parseInt(w[1]) * 24); le16(ents, Integer.parseInt(w[2]) * 24);
                    str16(ents, w[3]);
                    int v = w[0].equals("deco") ? Integer.parseInt(w[5]) : 0;
                    for (int k = 0; k < 4; k++) ents.write(v >> (8 * k));
                    break;
                case "trigger":
                    nObjs++;
                    le16(objs, 0); le16(objs, Integer.parseInt(w[1])); le16(objs, Integer.parseInt(w[2])); str16(objs, w[3]);
                    break;
                default: throw new IOException("map: unknown line " + l);
            }
        }
        if (nLayers != 2) throw new IOException("map: needs 2 layer lines, has " + nLayers);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, cols); le16(b, rows); le16(b, sets.size());
        for (String s : sets) str16(b, s);
        layers.writeTo(b);
        le16(b, nEnts); ents.writeTo(b);
        le16(b, nObjs); objs.writeTo(b);
        return b.toByteArray();
    }

    // ---- .tls tile set (little-endian): one tile a line "TYPE WIDTH HEIGHT [IMAGETILE:DELAYMS ...]"
    // (TYPE 0 = impassable; WIDTH = draw pass; HEIGHT = entry rule 0..3; the pairs animate the tile)
    static byte[] tileset(List<String> src) throws IOException {
        List<String[]> t = new ArrayList<>();
        for (String l : src) { l = l.trim(); if (!l.isEmpty() && !l.startsWith("#")) t.add(l.split("\\s+")); }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, t.size());
        for (String[] w : t) {
            for (int k = 0; k < 3; k++) b.write(Integer.parseInt(w[k]));
            b.write(w.length - 3);
            for (int k = 3; k < w.length; k++) {
                String[] fd = w[k].split(":");
                int v = (Integer.parseInt(fd[0]) << 16) | Integer.parseInt(fd[1]);
                for (int j = 0; j < 4; j++) b.write(v >> (8 * j));
            }
        }
        return b.toByteArray();
    }

    static void le16(ByteArrayOutputStream b, int v) { b.write(v); b.write(v >> 8); }

    static void str16(ByteArrayOutputStream b, String s) throws IOException {
        if (s.length() > 255) throw new IOException("string over 255 chars: " + s);
        b.write(s.length());
        for (int i = 0; i < s.length(); i++) le16(b, s.charAt(i));
    }

    // ---- minimal MIDI: format 0, one track, one short note
    static byte[] midi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0 };
    }

    /**
     * Assembles a script listing into the compiled .s form ScriptContext.load reads:
     *   import NAME            an imported script (loaded as "/NAME.s")
     *   global NAME            a global cell, numbered in order
     *   func NAME [LOCALS]     starts a function; "end" closes it; "LABEL:" marks the next instruction
     *   OP [A[, B[, C]]]       one instruction (see OPS); "api NAME A, B" pushes B then A and calls NAME
     * Operands: 12 (int 0..65535), "text", $global, %local (0 = top local), result, @label,
     * for call: a function of this script, for callx: script.function, for callapi: an API name.
     */
    static class Assembler {
        static final String[] OPS = { "mov", "add", "sub", "mul", "div", "mod", "nop", "not", "inc", "dec", "and", "or",
            "xor", "cpl", "shl", "sar", null, null, null, "jmp", "jeq", "jne", "jgt", "jlt", "jge", "jle", "push", "pop",
            "call", "ret", "callapi", "wait", null, null, null, null, null, null, "callx" };
        List<String> imports = new ArrayList<>(), globals = new ArrayList<>(), strings = new ArrayList<>(), funcs = new ArrayList<>();
        String file;

        static byte[] assemble(List<String> lines, String file) throws IOException {
            Assembler a = new Assembler();
            a.file = file;
            return a.run(lines);
        }

        int str(String s) { int i = strings.indexOf(s); if (i < 0) { strings.add(s); i = strings.size() - 1; } return i; }

        byte[] run(List<String> src) throws IOException {
            List<List<String>> bodies = new ArrayList<>();
            List<Integer> locals = new ArrayList<>();
            List<String> body = null;
            for (String raw : src) {
                String l = raw.replaceAll("^\\s+|\\s*(;([^\"]*\"[^\"]*\")*[^\"]*)?$", "");
                if (l.isEmpty()) continue;
                String[] w = l.split("\\s+");
                if (w[0].equals("import")) imports.add(w[1]);
                else if (w[0].equals("global")) globals.add(w[1]);
                else if (w[0].equals("func")) {
                    funcs.add(w[1]); locals.add(w.length > 2 ? Integer.parseInt(w[2]) : 0);
                    bodies.add(body = new ArrayList<>());
                } else if (w[0].equals("end")) body = null;
                else if (body == null) throw new IOException(file + ": outside a function: " + raw);
                else if (w[0].equals("api")) {
                    List<String> args = operands(l.substring(3).trim().replaceFirst("^\\S+\\s*", ""));
                    for (int i = args.size() - 1; i >= 0; i--) body.add("push " + args.get(i));
                    body.add("callapi " + w[1]);
                } else body.add(l);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            List<List<byte[]>> code = new ArrayList<>();
            for (List<String> f : bodies) code.add(function(f));
            o.writeInt(imports.size());
            for (String s : imports) o.writeUTF(s);
            o.writeInt(globals.size());
            for (int i = 0; i < globals.size(); i++) { o.writeUTF(globals.get(i)); o.writeInt(i); }
            o.writeInt(3);
            o.writeInt(0);
            o.writeInt(strings.size());
            for (String s : strings) o.writeUTF(s);
            o.writeInt(funcs.size());
            for (int i = 0; i < funcs.size(); i++) {
                o.writeUTF(funcs.get(i)); o.writeInt(locals.get(i)); o.writeInt(code.get(i).size());
                for (byte[] ins : code.get(i)) { o.writeInt(ins.length); o.write(ins); }
            }
            return b.toByteArray();
        }

        List<byte[]> function(List<String> body) throws IOException {
            Map<String, Integer> labels = new HashMap<>();
            List<String> ins = new ArrayList<>();
            for (String l : body) if (l.endsWith(":")) labels.put(l.substring(0, l.length() - 1), ins.size()); else ins.add(l);
            List<byte[]> r = new ArrayList<>();
            for (String l : ins) {
                String[] w = l.split("\\s+", 2);
                int op = Arrays.asList(OPS).indexOf(w[0]);
                if (op < 0) throw new IOException(file + ": unknown instruction " + l);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeByte(op);
                for (String a : operands(w.length > 1 ? w[1] : "")) {
                    if (op == 30) { o.writeByte(18); o.writeShort(str(a)); }
                    else if (op == 28) { o.writeByte(12); o.writeShort(index(funcs, a, l)); }
                    else if (op == 38) {
                        String[] sf = a.split("\\.");
                        o.writeByte(10); o.writeShort(index(imports, sf[0], l)); o.writeByte(0); o.writeShort(str(sf[1]));
                    } else if (a.startsWith("@")) { o.writeByte(19); o.writeShort(labels.computeIfAbsent(a.substring(1), k -> { throw new IllegalArgumentException(file + ": no label " + k); })); }
                    else if (a.startsWith("\"")) { o.writeByte(3); o.writeShort(str(a.substring(1, a.length() - 1))); }
                    else if (a.startsWith("$")) { o.writeByte(6); o.writeShort(index(globals, a.substring(1), l)); }
                    else if (a.startsWith("%")) { o.writeByte(8); o.writeShort(Integer.parseInt(a.substring(1))); }
                    else if (a.equals("result")) o.writeByte(17);
                    else {
                        int v = Integer.parseInt(a);
                        if (v < 0 || v > 65535) throw new IOException(file + ": literal out of 0..65535: " + l);
                        o.writeByte(1); o.writeShort(v);
                    }
                }
                r.add(b.toByteArray());
            }
            return r;
        }

        int index(List<String> list, String name, String line) throws IOException {
            int i = list.indexOf(name);
            if (i < 0) throw new IOException(file + ": unknown name " + name + " in " + line);
            return i;
        }

        static List<String> operands(String s) {
            List<String> r = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quote = false;
            for (char c : s.toCharArray()) {
                if (c == '"') quote = !quote;
                if (c == ',' && !quote) { r.add(cur.toString().trim()); cur.setLength(0); } else cur.append(c);
            }
            if (cur.toString().trim().length() > 0) r.add(cur.toString().trim());
            return r;
        }
    }
}
