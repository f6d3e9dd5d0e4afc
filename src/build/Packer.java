import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Packs the readable game data into the binary resource files the game reads from the jar root.
 * Run: java src/build/Packer.java src/main/data target/classes
 *
 * Writes p (properties), l<N>_0 (texts, one per lang<N>-*.txt), r0 (menu images), r1 (menu
 * script, fonts, sounds, arrows, links, animations), r2 (levels) and r13 (palettes, soft keys).
 * Every r and l file is a container: s32 size, s32 count, count x s32 absolute entry offsets,
 * then the entries; entry k ends where entry k+1 starts (the last one at size). Big-endian.
 */
public class Packer {
    /**
     * Set by main before any call to read, which resolves every data file name against it.
     */
    static File dataDir;

    public static void main(String[] args) throws IOException {
        dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        Map<String, byte[]> files = new TreeMap<>();
        files.put("p", properties(read("properties.txt")));
        // Only files named lang<digits>-<anything>.txt become text files, and the part after the
        // dash plays no part in the output name.
        File[] langs = dataDir.listFiles((d, n) -> n.matches("lang\\d+-.*\\.txt"));
        // Sorting by name means that when two files share a number, the later name's texts replace
        // the earlier ones in files.
        Arrays.sort(langs);
        for (File f : langs) {
            List<byte[]> texts = texts(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            // For example, lang3-en.txt is written as l3_0.
            files.put("l" + f.getName().replaceAll("lang(\\d+)-.*", "$1") + "_0", container(texts));
        }
        // Keys are file << 16 | entry, and the TreeMap keeps them ascending, which entries relies
        // on to fill gaps in order.
        Map<Integer, byte[]> res = new TreeMap<>();
        // Sprites go in first, so the fixed r1 entries 0-9 put below replace any sprite given the
        // same id.
        sprites(read("sprites.txt"), res);
        res.put(0x10000, script(read("menu.txt")));
        for (int i = 1; i <= 4; i++) {
            res.put(0x10000 | i, glyphs());
        }
        // Six notes of 240 ticks each, which is half a quarter note at the 480 ticks per quarter
        // that midi writes.
        res.put(0x10005, midi(new int[]{60, 64, 67, 72, 67, 64}, 240));
        res.put(0x10006, midi(new int[]{84}, 120));
        res.put(0x10007, png(6, 11, 0xFFFFFF));
        res.put(0x10008, png(6, 11, 0xFFFFFF));
        res.put(0x10009, links(read("links.txt")));
        // 0xD0000 is file 13; entry 67 is kept present but empty.
        res.put(0xD0000 | 67, new byte[0]);
        res.put(0xD0000 | 95, softKeys(read("softkeys.txt")));
        // Only ids in files 0, 1 and 13 are written, so any other file number in res is dropped
        // here.
        for (int file : new int[]{0, 1, 13}) {
            files.put("r" + file, container(entries(res, file)));
        }
        // r2 bypasses res because levels returns its 50 entries already in order.
        files.put("r2", container(levels(read("levels.txt"))));
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Files.write(new File(outDir, e.getKey()).toPath(), e.getValue());
        }
        System.out.println("Packer: wrote " + files.keySet() + " to " + outDir);
    }

    /** The lines of a data file with "#" comments and blank lines removed, split on white space. */
    static List<String[]> read(String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            // A "#" anywhere starts a comment, so values read this way can never contain one.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (!line.trim().isEmpty()) {
                lines.add(line.trim().split("\\s+"));
            }
        }
        return lines;
    }

    static byte[] container(List<byte[]> entries) throws IOException {
        // The header counts toward the size and the offsets. For example, entries of 3 and 5 bytes
        // give offsets 16 and 19 and size 24.
        int size = 8 + 4 * entries.size();
        for (byte[] e : entries) {
            size += e.length;
        }
        Out out = new Out();
        out.writeInt(size);
        out.writeInt(entries.size());
        int offset = 8 + 4 * entries.size();
        for (byte[] e : entries) {
            // An empty entry gets the same offset as the one after it, so it reads back as zero
            // bytes.
            out.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return out.bytes();
    }

    /** The entries of one resource file, by id (file << 16 | entry); gaps become empty entries. */
    static List<byte[]> entries(Map<Integer, byte[]> res, int file) {
        List<byte[]> list = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> e : res.entrySet()) {
            if (e.getKey() >>> 16 == file) {
                // Pads up to this entry's index with empty entries, which needs ids to arrive in
                // ascending order.
                while (list.size() < (e.getKey() & 0xFFFF)) {
                    list.add(new byte[0]);
                }
                list.add(e.getValue());
            }
        }
        return list;
    }

    /** p: s8 id + UTF value, repeated; the game reads until end of file. */
    static byte[] properties(List<String[]> lines) throws IOException {
        Out out = new Out();
        for (String[] l : lines) {
            // writeByte keeps only the low 8 bits, so ids above 127 read back negative as s8.
            out.writeByte(Integer.parseInt(l[0]));
            // Tokens are rejoined with single spaces, so a run of white space in a value shrinks
            // to one. writeUTF adds a u16 length and throws when the encoded value passes 65535
            // bytes.
            out.writeUTF(String.join(" ", Arrays.copyOfRange(l, 1, l.length)));
        }
        return out.bytes();
    }

    /**
     * Text lines are "<id> <text>": the text is the rest of the line as it stands ("#" is kept;
     * the two characters \n break a line on screen). Ids not listed get an empty entry, which
     * reads back as null.
     */
    static List<byte[]> texts(List<String> lines) throws IOException {
        TreeMap<Integer, byte[]> map = new TreeMap<>();
        for (String line : lines) {
            // Only a "#" in the first column marks a comment; an indented "#" line is parsed as an
            // id and fails.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The id ends at the first space, so a line must start with its id, and any further
            // spaces belong to the text.
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line.trim() : line.substring(0, space));
            Out out = new Out();
            out.writeUTF(space < 0 ? "" : line.substring(space + 1));
            // A repeated id throws instead of replacing the first text.
            if (map.put(id, out.bytes()) != null) {
                throw new IOException("text " + id + " twice");
            }
        }
        List<byte[]> list = new ArrayList<>();
        // Ids run densely from 0 to the highest, and a file with no id lines makes lastKey throw.
        for (int id = 0; id <= map.lastKey(); id++) {
            list.add(map.containsKey(id) ? map.get(id) : new byte[0]);
        }
        return list;
    }

    /** r13#95: per soft key s8 id, s32 text, s8 image-is-frame, s32 image (-1 none), s8 type. */
    static byte[] softKeys(List<String[]> lines) throws IOException {
        Out out = new Out();
        for (String[] l : lines) {
            // "-" gives -1, which is written as 0xFF in byte fields and as -1 in s32 fields.
            out.writeByte(num(l[0]));
            out.writeInt(num(l[1]));
            out.writeByte(num(l[2]));
            out.writeInt(num(l[3]));
            out.writeByte(num(l[4]));
        }
        return out.bytes();
    }

    /** r1#9: s8 n, then per link s32 body text, s32 title text, s32 body png, s32 title png. */
    static byte[] links(List<String[]> lines) throws IOException {
        Out out = new Out();
        // The count is one byte, so more than 255 links would wrap.
        out.writeByte(lines.size());
        for (String[] l : lines) {
            for (int i = 0; i < 4; i++) {
                out.writeInt(num(l[i]));
            }
        }
        return out.bytes();
    }

    /** r1#1-4: Font2 glyph tables; unused while the font frames have no image (system fonts). */
    static byte[] glyphs() {
        return new byte[]{32, 1, 0, 0, 0, 1};
    }

    /** A format 0 MIDI file: one track playing the notes one after another on a piano. */
    static byte[] midi(int[] notes, int ticks) throws IOException {
        Out track = new Out();
        // Delta 0, then a program change on channel 0 to program 0.
        track.write(new byte[]{0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Delta 0, then note on with velocity 100; the note off follows after ticks.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
            // MIDI delta times are variable-length, with 7 bits per byte and the high bit set on
            // all but the last byte. For example, 240 is written 0x81 0x70. Two bytes cover ticks
            // up to 16383.
            if (ticks >= 128) {
                track.write(0x80 | ticks >> 7);
            }
            track.write(new byte[]{(byte) (ticks & 0x7F), (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, which must be the last event of a track.
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        byte[] t = track.bytes();
        Out out = new Out();
        out.write("MThd".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(6);
        // Header: format 0, one track, 480 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(t.length);
        out.write(t);
        return out.bytes();
    }

    /** A PNG of one plain colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * r1#0, the navigation script (see menu.txt). Layout: u8 A, u8 0, A x s16 target item of each
     * action (-1 none), u8 group count, u8 R, u8 S, u8 T (menus, screens, branches), N x s8 group
     * (-1 none), N x s16 record offset, u8 first item; then the records in item order. Menu: u8
     * entries, u8 layout, u8 align, u8 style, u16 title text, image, u8 title align, s8 key0, u8
     * action0, s8 key1, u8 action1, entries. Entry types: 0 item (u16 text, 3 images, u8
     * action), 1 option (u16 text, 4 images, u8 V, V x u16 value text, V images, u8 action), 3
     * unused slot (26 bytes skipped), 4 label (u16 text, image). Image: u16 id (-1 none), s8 kind
     * (0 png, 1 frame, 2 animation, -1 none). Screen: u8 n, n x u8 action ("done" takes the
     * first). Branch: u8 action if true, u8 action if false. Text or action "-" is none (0xFFFF,
     * 255).
     */
    static byte[] script(List<String[]> lines) throws IOException {
        int groups = 0;
        int first = -1;
        TreeMap<Integer, Integer> actions = new TreeMap<>();
        TreeMap<Integer, Out> records = new TreeMap<>();
        Map<Integer, Integer> itemGroups = new HashMap<>();
        Map<Integer, String> kinds = new HashMap<>();
        Map<Integer, int[]> branches = new HashMap<>();
        List<Integer> usedActions = new ArrayList<>();
        Map<Integer, List<byte[]>> menuEntries = new HashMap<>();
        // Entry lines attach to the most recent menu line, so one that comes before any menu line
        // finds no list and fails.
        int menuItem = -1;
        for (String[] l : lines) {
            switch (l[0]) {
                case "groups":
                    groups = num(l[1]);
                    break;
                case "start":
                    first = num(l[1]);
                    break;
                case "action":
                    if (actions.put(num(l[1]), num(l[2])) != null) {
                        throw new IOException("action " + l[1] + " twice");
                    }
                    break;
                case "menu": {
                    // Keys start after the line's kind and item number. A missing required field
                    // gives null and fails when used.
                    Map<String, String[]> f = fields(l, 2);
                    menuItem = num(l[1]);
                    kinds.put(menuItem, "menu");
                    itemGroups.put(menuItem, num(f.get("group")[0]));
                    Out menu = new Out();
                    menuEntries.put(menuItem, new ArrayList<>());
                    menu.writeByte(num(f.get("layout")[0]));
                    menu.writeByte(num(f.get("align")[0]));
                    menu.writeByte(num(f.get("style")[0]));
                    // text writes "-" as 0xFFFF, the same two bytes writeShort gives for -1.
                    menu.writeShort(text(f.get("title")[0]));
                    String[] img = f.get("image");
                    // Without an image field, the menu gets id 0xFFFF and kind -1.
                    image(menu, img == null ? "-" : img[0], img == null ? "-" : img[1]);
                    menu.writeByte(num(f.get("titlealign")[0]));
                    String[] keys = f.get("keys");
                    // keys must hold four tokens: key0, action0, key1, action1.
                    for (int k = 0; k < 4; k += 2) {
                        menu.writeByte(num(keys[k]));
                        menu.writeByte(action(keys[k + 1], usedActions));
                    }
                    // For now this holds only the menu line; the entry count and entries are added
                    // after all lines are read.
                    records.put(menuItem, menu);
                    break;
                }
                case "item":
                case "option":
                case "label":
                case "unused": {
                    Out e = new Out();
                    if (l[0].equals("unused")) {
                        e.writeByte(3);
                        // Byte 3 marks the slot, and the 26 zero bytes are the length the game
                        // skips.
                        e.write(new byte[26]);
                    } else if (l[0].equals("label")) {
                        e.writeByte(4);
                        e.writeShort(text(l[1]));
                        image(e, "-", "-");
                    } else {
                        e.writeByte(l[0].equals("item") ? 0 : 1);
                        e.writeShort(text(l[1]));
                        for (int i = 0; i < (l[0].equals("item") ? 3 : 4); i++) {
                            image(e, "-", "-");
                        }
                        if (l[0].equals("option")) {
                            // Tokens from index 3 on are the value texts, while l[2] is the
                            // action, written last.
                            e.writeByte(l.length - 3);
                            for (int i = 3; i < l.length; i++) {
                                e.writeShort(text(l[i]));
                            }
                            for (int i = 3; i < l.length; i++) {
                                image(e, "-", "-");
                            }
                        }
                        e.writeByte(action(l[2], usedActions));
                    }
                    menuEntries.get(menuItem).add(e.bytes());
                    break;
                }
                case "screen": {
                    Map<String, String[]> f = fields(l, 2);
                    int item = num(l[1]);
                    kinds.put(item, "screen");
                    itemGroups.put(item, num(f.get("group")[0]));
                    Out r = new Out();
                    String[] done = f.get("done");
                    r.writeByte(done.length);
                    for (String a : done) {
                        r.writeByte(action(a, usedActions));
                    }
                    records.put(item, r);
                    break;
                }
                case "branch": {
                    Map<String, String[]> f = fields(l, 2);
                    int item = num(l[1]);
                    kinds.put(item, "branch");
                    // Branches have no group and are written as -1.
                    itemGroups.put(item, -1);
                    int yes = action(f.get("yes")[0], usedActions);
                    int no = action(f.get("no")[0], usedActions);
                    branches.put(item, new int[]{yes, no});
                    Out r = new Out();
                    r.writeByte(yes);
                    r.writeByte(no);
                    records.put(item, r);
                    break;
                }
                default:
                    throw new IOException("menu.txt: unknown line " + String.join(" ", l));
            }
        }
        // A menu record is its entry count, the menu line, then the entries.
        for (Map.Entry<Integer, List<byte[]>> m : menuEntries.entrySet()) {
            Out r = new Out();
            r.writeByte(m.getValue().size());
            r.write(records.get(m.getKey()).bytes());
            for (byte[] e : m.getValue()) {
                r.write(e);
            }
            records.put(m.getKey(), r);
        }
        // Items must be numbered 0 to n - 1 with no gap, which the loop below checks.
        int n = records.size();
        int r = 0, s = 0, t = 0;
        for (int i = 0; i < n; i++) {
            String kind = kinds.get(i);
            if (kind == null) {
                throw new IOException("menu.txt: item " + i + " missing");
            }
            // Once a screen or branch is seen no menu may follow, and once a branch is seen no
            // screen may follow. For example, menus 0-4, screens 5-7 and branches 8-9 give R 5, S
            // 3, T 2.
            boolean inOrder = kind.equals("menu") ? s + t == 0 : kind.equals("screen") ? t == 0 : true;
            if (!inOrder) {
                throw new IOException("menu.txt: item " + i + " out of order (menus, then screens, then branches)");
            }
            if (kind.equals("menu")) r++; else if (kind.equals("screen")) s++; else t++;
        }
        // Ids between defined actions are written as -1. The count is written as one byte, so
        // action ids must stay below 255, which also means none. A script with no action lines
        // makes lastKey throw.
        int actionCount = actions.lastKey() + 1;
        for (int a : usedActions) {
            // 255 is "-" and is never defined, so it is let through.
            if (a != 255 && !actions.containsKey(a)) {
                throw new IOException("menu.txt: action " + a + " used but not defined");
            }
        }
        // Every branch, on either arm, must end on a real item, or the engine spins forever.
        for (int b : branches.keySet()) {
            reach(b, kinds, branches, actions, 0);
        }
        Out out = new Out();
        out.writeByte(actionCount);
        out.writeByte(0);
        for (int a = 0; a < actionCount; a++) {
            out.writeShort(actions.containsKey(a) ? actions.get(a) : -1);
        }
        out.writeByte(groups);
        out.writeByte(r);
        out.writeByte(s);
        out.writeByte(t);
        for (int i = 0; i < n; i++) {
            // writeByte turns the -1 of a branch into 0xFF.
            out.writeByte(itemGroups.get(i));
        }
        // Record offsets are absolute within this blob: the bytes written so far, plus the 2n-byte
        // offset table, plus the one start byte. For example, 3 actions and 4 items give 16 bytes
        // before the table, so record 0 starts at 16 + 8 + 1 = 25.
        int offset = out.size() + 2 * n + 1;
        for (int i = 0; i < n; i++) {
            out.writeShort(offset);
            offset += records.get(i).size();
        }
        // Without a start line this is -1, written as 0xFF.
        out.writeByte(first);
        for (int i = 0; i < n; i++) {
            out.write(records.get(i).bytes());
        }
        return out.bytes();
    }

    /**
     * Follows each arm's action to its target item until it reaches a non-branch item. An arm of
     * "-", or an action whose target is -1, finds no item and throws. A depth beyond the item
     * count can only come from a cycle of branches.
     */
    static void reach(int item, Map<Integer, String> kinds, Map<Integer, int[]> branches,
            Map<Integer, Integer> actions, int depth) throws IOException {
        if (!kinds.get(item).equals("branch")) {
            return;
        }
        for (int arm : branches.get(item)) {
            Integer target = actions.get(arm);
            if (depth > kinds.size() || target == null || target < 0) {
                throw new IOException("menu.txt: branch " + item + " reaches no item");
            }
            reach(target, kinds, branches, actions, depth + 1);
        }
    }

    /** "key value..." pairs after the first skip tokens; a key's values run to the next key. */
    static Map<String, String[]> fields(String[] l, int skip) {
        Map<String, String[]> f = new HashMap<>();
        List<String> keys = Arrays.asList("group", "layout", "align", "style", "title", "image",
                "titlealign", "keys", "done", "yes", "no");
        for (int i = skip; i < l.length; ) {
            int j = i + 1;
            while (j < l.length && !keys.contains(l[j])) {
                j++;
            }
            f.put(l[i], Arrays.copyOfRange(l, i + 1, j));
            i = j;
        }
        return f;
    }

    static int text(String s) {
        return s.equals("-") ? 0xFFFF : num(s);
    }

    static int action(String s, List<Integer> used) {
        // Every use is recorded, with "-" as 255, so script can check each one against the defined
        // actions.
        int a = s.equals("-") ? 255 : num(s);
        used.add(a);
        return a;
    }

    static void image(Out out, String id, String kind) throws IOException {
        out.writeShort(num(id));
        // Unknown kinds and "-" give indexOf -1, written as 0xFF.
        out.writeByte(Arrays.asList("png", "frame", "anim").indexOf(kind));
    }

    /**
     * Animations (see sprites.txt): plain blank rectangles. Layout: u8 flags (1 loops), s16
     * originX, s16 originY, s16 width, s16 height, s16 frames; per frame s16 ms, s16 w, s16 h,
     * s32 cells, cells x (s32 id, s16 x, s16 y, s16 w, s16 h), s16 ops, ops x (s32 opcode 2 =
     * fill rectangle x, y, w, h or 4 = line x1, y1, x2, y2, then s32 colour and four s16). The
     * "default" line fills every r1 entry from 10 to 372 that has no line of its own.
     */
    static void sprites(List<String[]> lines, Map<Integer, byte[]> res) throws IOException {
        Map<Integer, Anim> anims = new TreeMap<>();
        String[] def = null;
        List<Anim> last = new ArrayList<>();
        for (String[] l : lines) {
            // The last default line wins. Without one, any id from 10 to 372 that has no line of
            // its own fails in the Anim constructor.
            if (l[0].equals("default")) {
                def = l;
            } else if (l[0].equals("frame")) {
                for (Anim a : last) {
                    a.frame(num(l[1]), l, 2);
                }
            } else {
                last = new ArrayList<>();
                // A comma list makes identical animations under each id. Ids are full resource
                // ids, for example 0x1000A for r1 entry 10.
                for (String id : l[1].split(",")) {
                    Anim a = new Anim(l, 2, num(id));
                    if (anims.put(a.id, a) != null) {
                        throw new IOException("sprites.txt: " + id + " twice");
                    }
                    last.add(a);
                }
            }
        }
        for (int id = 0x10000 + 10; id <= 0x10000 + 372; id++) {
            if (!anims.containsKey(id)) {
                // The default line has no id list, so its size token is at index 1, not 2.
                anims.put(id, new Anim(def, 1, id));
            }
        }
        for (Anim a : anims.values()) {
            res.put(a.id, a.bytes());
        }
    }

    static class Anim {
        int id, flags, ox, oy, w, h, colour;
        int[] ms, fw, fh;
        List<List<int[]>> cells = new ArrayList<>(), rects = new ArrayList<>();

        Anim(String[] l, int at, int id) {
            this.id = id;
            String[] size = l[at].split("x");
            w = num(size[0]);
            h = num(size[1]);
            colour = colourOf(id);
            int frames = 1, d = 100;
            List<int[]> cs = new ArrayList<>();
            for (int i = at + 1; i < l.length; i++) {
                switch (l[i]) {
                    case "frames": frames = num(l[++i]); break;
                    case "ms": d = num(l[++i]); break;
                    case "loop": flags |= 1; break;
                    // centre puts the anchor at the middle; for example, a 24x16 box gives origin
                    // 12, 8.
                    case "centre": ox = w / 2; oy = h / 2; break;
                    case "bottom": ox = w / 2; oy = h; break;
                    case "origin": ox = num(l[++i]); oy = num(l[++i]); break;
                    case "colour": colour = Integer.parseInt(l[++i], 16); break;
                    case "cell":
                        cs.add(new int[]{num(l[i + 1]), num(l[i + 2]), num(l[i + 3]), num(l[i + 4]), num(l[i + 5])});
                        i += 5;
                        break;
                    default: throw new IllegalArgumentException("sprites.txt: " + l[i] + " in " + String.join(" ", l));
                }
            }
            ms = new int[frames];
            fw = new int[frames];
            fh = new int[frames];
            for (int f = 0; f < frames; f++) {
                ms[f] = d;
                fw[f] = w;
                fh[f] = h;
                // Each frame gets its own copy of the list, so cells added by a frame line stay in
                // that frame.
                cells.add(new ArrayList<>(cs));
                rects.add(new ArrayList<>());
            }
        }

        /** "frame i" line: size WxH, ms D, colour RRGGBB (for the shapes after it), rect X Y W H,
         *  line X1 Y1 X2 Y2 (the frame then draws these instead of the full box), cell ID X Y W H. */
        void frame(int f, String[] l, int at) {
            // f must be from 0 to frames - 1, or the array access throws. A colour here applies
            // only to the shapes after it on this line; the animation's colour is unchanged.
            int c = colour;
            for (int i = at; i < l.length; i++) {
                switch (l[i]) {
                    case "size": String[] s = l[++i].split("x"); fw[f] = num(s[0]); fh[f] = num(s[1]); break;
                    case "ms": ms[f] = num(l[++i]); break;
                    case "colour": c = Integer.parseInt(l[++i], 16); break;
                    case "rect":
                    case "line":
                        // Stored as x, y, w, h, colour, opcode, while bytes writes the opcode and
                        // colour first.
                        rects.get(f).add(new int[]{num(l[i + 1]), num(l[i + 2]), num(l[i + 3]), num(l[i + 4]), c,
                                l[i].equals("rect") ? 2 : 4});
                        i += 4;
                        break;
                    case "cell":
                        cells.get(f).add(new int[]{num(l[i + 1]), num(l[i + 2]), num(l[i + 3]), num(l[i + 4]), num(l[i + 5])});
                        i += 5;
                        break;
                    default: throw new IllegalArgumentException("sprites.txt: " + l[i] + " in frame " + f);
                }
            }
        }

        byte[] bytes() throws IOException {
            Out out = new Out();
            out.writeByte(flags);
            out.writeShort(ox);
            out.writeShort(oy);
            out.writeShort(w);
            out.writeShort(h);
            out.writeShort(ms.length);
            for (int f = 0; f < ms.length; f++) {
                out.writeShort(ms[f]);
                out.writeShort(fw[f]);
                out.writeShort(fh[f]);
                out.writeInt(cells.get(f).size());
                for (int[] c : cells.get(f)) {
                    out.writeInt(c[0]);
                    for (int k = 1; k < 5; k++) {
                        out.writeShort(c[k]);
                    }
                }
                List<int[]> ops = rects.get(f);
                if (ops.isEmpty()) {
                    ops = new ArrayList<>();
                    // With no shapes, the frame fills its whole box relative to the anchor; for
                    // example, a 24x16 box with a centre origin fills from -12, -8.
                    ops.add(new int[]{-ox, -oy, w, h, colour, 2});
                }
                out.writeShort(ops.size());
                for (int[] o : ops) {
                    out.writeInt(o[5]);
                    // The stored colour is RGB only, so full alpha is added here.
                    out.writeInt(0xFF000000 | o[4]);
                    for (int k = 0; k < 4; k++) {
                        out.writeShort(o[k]);
                    }
                }
            }
            return out.bytes();
        }

        /** A plain colour told apart by id, so neighbouring placeholders differ. */
        static int colourOf(int id) {
            // Stepping the hue by about 0.618 of a turn per id keeps consecutive ids far apart in
            // hue. The mask drops the alpha byte that HSBtoRGB sets.
            return Color.HSBtoRGB((id * 0.618034f) % 1f, 0.45f, 0.85f) & 0xFFFFFF;
        }
    }

    /**
     * r2, the levels (levels.txt): entry n = campaign level n (0-29),
     * entry 30 + n = challenge level n (0-19). Entry: 7 x u8 ammo, 3 x s16 goals, s16 width,
     * s16 ground, s16 launcher x, s16 launcher y, u8 N, N x (u8 type, u8 variant, u8 flags
     * (64 = rotated), s16 x, s16 y).
     */
    static List<byte[]> levels(List<String[]> lines) throws IOException {
        byte[][] entries = new byte[50][];
        // Every other line must follow a level line, since before the first one ammo and blocks
        // are null.
        int entry = -1;
        int[] ammo = null, goals = null, launcher = null;
        // width and ground are not reset by a level line, so a level without them keeps the
        // previous level's values.
        int width = 0, ground = 0, targets = 0;
        List<int[]> blocks = null;
        for (String[] l : lines) {
            switch (l[0]) {
                case "level":
                    // Campaign n is entry n and challenge n is entry 30 + n, so a campaign number
                    // of 30 or more lands in the challenge range.
                    entry = (l[1].equals("campaign") ? 0 : 30) + num(l[2]);
                    ammo = new int[7];
                    goals = new int[3];
                    launcher = new int[2];
                    blocks = new ArrayList<>();
                    targets = 0;
                    break;
                case "ammo": for (int i = 0; i < 7; i++) ammo[i] = num(l[i + 1]); break;
                case "goals": for (int i = 0; i < 3; i++) goals[i] = num(l[i + 1]); break;
                case "width": width = num(l[1]); break;
                case "ground": ground = num(l[1]); break;
                case "launcher": launcher = new int[]{num(l[1]), num(l[2])}; break;
                case "block": {
                    int type = num(l[1]), variant = num(l[2]);
                    // An optional fifth token "r" rotates the block.
                    boolean rotated = l.length > 5 && l[5].equals("r");
                    // Types 2-7 take variants up to 6, and types 8-23, 26 and 27 take only variant
                    // 0. Only types 2-7 with a variant other than 0 or 5 may be rotated.
                    boolean ok = type >= 2 && type <= 7 ? variant <= 6 : (type >= 8 && type <= 23 || type == 26 || type == 27) && variant == 0;
                    if (!ok || rotated && (type > 7 || variant == 0 || variant == 5)) {
                        throw new IOException("levels.txt: bad block " + String.join(" ", l) + " in level entry " + entry);
                    }
                    // Types 14-23 are targets, and a level needs at least one.
                    if (type >= 14 && type <= 23) {
                        targets++;
                    }
                    blocks.add(new int[]{type, variant, rotated ? 64 : 0, num(l[3]), num(l[4])});
                    break;
                }
                case "end": {
                    // Keeping to 100 blocks keeps the count within its u8.
                    if (blocks.isEmpty() || blocks.size() > 100 || targets == 0 || entries[entry] != null) {
                        throw new IOException("levels.txt: level entry " + entry + " needs 1-100 blocks, a target, and only once");
                    }
                    Out out = new Out();
                    for (int a : ammo) out.writeByte(a);
                    for (int g : goals) out.writeShort(g);
                    out.writeShort(width);
                    out.writeShort(ground);
                    out.writeShort(launcher[0]);
                    out.writeShort(launcher[1]);
                    out.writeByte(blocks.size());
                    for (int[] b : blocks) {
                        out.writeByte(b[0]);
                        out.writeByte(b[1]);
                        out.writeByte(b[2]);
                        out.writeShort(b[3]);
                        out.writeShort(b[4]);
                    }
                    entries[entry] = out.bytes();
                    break;
                }
                default:
                    throw new IOException("levels.txt: unknown line " + String.join(" ", l));
            }
        }
        for (int i = 0; i < 50; i++) {
            if (entries[i] == null) {
                throw new IOException("levels.txt: level entry " + i + " missing");
            }
        }
        return Arrays.asList(entries);
    }

    /** A number, or "-" for -1; "0x" prefixes hexadecimal. */
    static int num(String s) {
        if (s.equals("-")) {
            return -1;
        }
        // Hex goes through Long, so values up to 0xFFFFFFFF wrap to negative ints (for example,
        // 0xFFFFFFFF gives -1). Decimal values must fit an int.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        /**
         * A copy of everything written so far; the stream stays usable.
         */
        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
