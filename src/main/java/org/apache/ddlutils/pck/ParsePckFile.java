/*
 * Turns the lines of a PCK file into one PckObject per class id, keeping the order in which class
 * ids first appear. The instance method reads the file and passes its lines to the static parser,
 * which also accepts lines from any other source. Each line sets a flag, adds an attribute, or
 * adds a named element on the entry of its class. A malformed line or an unknown keyword aborts
 * the whole parse with an exception.
 */
package org.apache.ddlutils.pck;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;

/**
 * Reads a PCK: text in CP1251, one element per line, fields split by ';', blank lines and lines
 * starting with '#' ignored, keyword in any case:
 * CLASS;classId | ATTR;classId;qual | INDEX;classId;name | CONSTRAINT;classId;name |
 * VIEW;classId;name | TRANS;classId. The result is keyed by class id.
 */
public class ParsePckFile {

    public static final Charset PCK_CHARSET = Charset.forName("CP1251");

    private final File file;

    public ParsePckFile(File file) {
        this.file = file;
    }

    public Map<String, PckObject> parsePck() {
        try {
            return parsePck(Files.readAllLines(file.toPath(), PCK_CHARSET));
        } catch (IOException e) {
            // A read failure becomes an unchecked DbiRuntimeException that carries the file path
            // and the I/O message.
            throw new DbiRuntimeException("Ошибка чтения файла PCK " + file + ": " + e.getMessage());
        }
    }

    public static Map<String, PckObject> parsePck(List<String> lines) {
        Map<String, PckObject> result = new LinkedHashMap<>();
        for (String line : lines) {
            // A null line counts as blank. Trimming first means indented comments and
            // whitespace-only lines are skipped too.
            String text = line == null ? "" : line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields. "INDEX;C1;" therefore gives three fields
            // and is rejected for its empty name rather than for its field count.
            String[] f = text.split(";", -1);
            String keyword = f[0].trim().toUpperCase();
            // Only CLASS and TRANS do without a third field. Every other keyword, unknown ones
            // included, must carry a name.
            boolean named = !keyword.equals("CLASS") && !keyword.equals("TRANS");
            // Example: "ATTR;C1" has two fields where three are needed and is rejected. Fields
            // beyond the needed ones are ignored.
            if (f.length < (named ? 3 : 2) || f[1].trim().isEmpty() || named && f[2].trim().isEmpty()) {
                throw new DbiRuntimeException("Неверная строка файла PCK: " + line);
            }
            // An entry is created the first time a class id appears, so a class mentioned only by
            // ATTR lines gets an entry with haveType false. Class ids are matched case-sensitively
            // here.
            PckObject pck = result.computeIfAbsent(f[1].trim(), k -> new PckObject());
            String name = named ? f[2].trim() : null;
            switch (keyword) {
                case "CLASS": pck.setHaveType(true); break;
                case "TRANS": pck.setHaveWorkflowStateTrans(true); break;
                case "ATTR": pck.addAttribute(name); break;
                case "INDEX": pck.getIndexes().add(new ElementPck(name)); break;
                case "CONSTRAINT": pck.getConstraints().add(new ElementPck(name)); break;
                case "VIEW": pck.getViews().add(new ElementPck(name)); break;
                // An unknown keyword that has a class id and a name only reaches this point after
                // an entry was made for its class. The exception discards the whole result.
                default: throw new DbiRuntimeException("Неверная строка файла PCK: " + line);
            }
        }
        return result;
    }
}
