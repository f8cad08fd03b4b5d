package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.platform.postgresql.PostgreSql12Builder;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;

/**
 * Archive of the archived columns (ColumnElement.isArchive) of class X: table "Z#X#ARC" (id of the
 * object, the archived columns, arc_time, arc_user) with an index on id, and the trigger UPD_Z#X
 * that, when an update changes an archived column, writes the old values there.
 */
public class ArchiveTableDeployer extends AbstractTriggerDeployer {

    /** Archived column names by class id. */
    private final Map<String, List<String>> archive = new LinkedHashMap<>();

    public ArchiveTableDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    public void saveArchiveInfo(ColumnElement column, HibernateClass hibernateClass) {
        if (column.isArchive() && !isFilterByPck(hibernateClass)) {
            archive.computeIfAbsent(hibernateClass.getClassId(), k -> new ArrayList<>()).add(columnName(column));
        }
    }

    /**
     * The table is created when missing, gets the archived columns it lacks and their current types
     * (a widened column is widened there too). A class whose table is not in the desired model
     * (rejected, already reported) is skipped.
     */
    public List<String> getTableDdlScripts(Map<String, Table> tables, List<DBIElementException> errors) {
        List<String> scripts = new ArrayList<>();
        archive.forEach((classId, columns) -> {
            Table table = tables.get("Z#" + classId);
            if (table == null) {
                return;
            }
            Column id = table.findColumn("id");
            StringBuilder ddl = new StringBuilder(String.format(
                    "create table IF NOT EXISTS \"%s\" (id %s, arc_time timestamp, arc_user varchar(128));\n",
                    arcTable(classId), id == null ? "numeric" : PostgreSql12Builder.sqlType(id)));
            for (String name : columns) {
                Column column = table.findColumn(name);
                if (column == null) {
                    errors.add(new DBIElementException(
                            String.format(Messages.getString("ArchiveColumnNotFound"), name, table.getName()), table.getName()));
                    continue;
                }
                ddl.append(String.format("alter table \"%1$s\" add column IF NOT EXISTS %2$s %3$s;\n"
                        + "alter table \"%1$s\" alter column %2$s type %3$s;\n", arcTable(classId), name, PostgreSql12Builder.sqlType(column)));
            }
            scripts.add(ddl.toString());
        });
        return scripts;
    }

    public List<String> getIndexTableDdlScripts(Map<String, Table> tables, List<DBIElementException> errors) {
        return archive.keySet().stream().filter(classId -> tables.containsKey("Z#" + classId))
                .map(classId -> String.format("create index IF NOT EXISTS \"Z#IX_%s_ID\" on \"%s\" (id);",
                        arcTable(classId), arcTable(classId)))
                .collect(Collectors.toList());
    }

    /**
     * Every non-temporary class loses its UPD trigger before the tables change; the archived ones
     * get it back in getTriggerCreateDdlScripts.
     */
    public List<String> getTriggerDropDdlScripts() {
        return classes.values().stream().filter(c -> !c.isTemp() && !isFilterByPck(c))
                .map(c -> dropTrigger("UPD", c.getClassId())).collect(Collectors.toList());
    }

    public List<String> getTriggerCreateDdlScripts() {
        List<String> scripts = new ArrayList<>();
        archive.forEach((classId, columns) -> {
            String changed = columns.stream().map(c -> String.format("old.%s is distinct from new.%s", c, c))
                    .collect(Collectors.joining(" or "));
            String names = columns.stream().map(c -> c + ", ").collect(Collectors.joining());
            String values = columns.stream().map(c -> "old." + c + ", ").collect(Collectors.joining());
            scripts.add(createTrigger("UPD", classId, "after update",
                    String.format("\tif %s then\n\t\tinsert into \"%s\" (id, %sarc_time, arc_user) values (old.id, %snow(), get_usr());\n\tend if;\n\treturn new;\n",
                            changed, arcTable(classId), names, values)));
        });
        return scripts;
    }

    public void clear() {
        archive.clear();
    }

    private static String arcTable(String classId) {
        return "Z#" + classId + "#ARC";
    }
}
