import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;

/**
 * Build step: turns the plain text table (lines of "id TAB text", "\n" for a line break, "#"
 * for a comment) into the resource GameCanvas.loadLocale reads: an int length, then that many
 * bytes. Inside, entry n is an int at n * 4 giving the skip from after it to a record of a short
 * (the id) and a writeUTF string; ids with no text point at an empty record.
 */
public final class TextTable {
	public static void main(final String[] args) throws IOException {
		final TreeMap<Integer, String> texts = new TreeMap<>();
		final List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		for (final String line : lines) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			final int tab = line.indexOf('\t');
			texts.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
		}
		final int count = texts.lastKey() + 1;
		final ByteArrayOutputStream records = new ByteArrayOutputStream();
		final DataOutputStream recordOut = new DataOutputStream(records);
		final int[] offsets = new int[count];
		for (int id = 0; id < count; id++) {
			offsets[id] = count * 4 + records.size();
			recordOut.writeShort(id);
			recordOut.writeUTF(texts.getOrDefault(id, ""));
		}
		final ByteArrayOutputStream table = new ByteArrayOutputStream();
		final DataOutputStream tableOut = new DataOutputStream(table);
		for (int id = 0; id < count; id++) {
			tableOut.writeInt(offsets[id] - (id * 4 + 4));
		}
		records.writeTo(table);
		Files.createDirectories(Paths.get(args[1]).getParent());
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
			out.writeInt(table.size());
			table.writeTo(out);
		}
	}
}
