package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.map;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.platform.SqlBuilder;
import org.apache.ddlutils.util.ActionMode;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;

/**
 * A mapped attribute (meta mapped-attr "true", meta mapped = id of the source class) is a copy of
 * the column of the same name of the source class, rows matched by id (e.g. classes of one
 * hierarchy). Trigger MAP_Z#X (before insert or update) on each class X involved: on insert it
 * takes the values of the mapped attributes of X from their sources, and on insert or update it
 * writes the columns of X that other classes copy into those classes.
 */
public class MapColumnTriggerDeployer extends AbstractTriggerDeployer {

    private record MapColumn(String classId, String qual, String column, String sourceClassId) {
    }

    private final List<MapColumn> mapColumns = new ArrayList<>();
    /** Class ids of all classes of the project (their MAP triggers are dropped and rebuilt). */
    private final Set<String> tbpNames = new LinkedHashSet<>();

    public MapColumnTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    public void init() {
        mapColumns.clear();
        tbpNames.clear();
    }

    public void saveCloneColumnInfo(ColumnElement column, HibernateClass hibernateClass) {
        String source = column.getMappedClass();
        if (Boolean.TRUE.equals(column.isMappedAttr()) && !Strings.isNullOrEmpty(source)
                && !source.equals(hibernateClass.getClassId())) {
            mapColumns.add(new MapColumn(hibernateClass.getClassId(), column.getQual(), columnName(column), source));
        }
    }

    public void addTbpName(HibernateClass hibernateClass) {
        tbpNames.add(hibernateClass.getClassId());
    }

    /**
     * A PCK limits the tables whose triggers are dropped and built; each trigger is built from the
     * whole project.
     */
    public List<String> getTriggerDropDdlScripts() {
        return tbpNames.stream().filter(this::isInScope).map(c -> dropTrigger("MAP", c)).collect(Collectors.toList());
    }

    public List<String> getTriggerCreateDdlScripts() {
        List<String> scripts = new ArrayList<>();
        for (String classId : tbpNames) {
            HibernateClass hibernateClass = classes.get("Z#" + classId);
            if (hibernateClass == null || hibernateClass.isTemp() || !isInScope(classId)) {
                continue;
            }
            StringBuilder body = new StringBuilder();
            Map<String, List<String>> bySource = new LinkedHashMap<>();
            mapColumns.stream().filter(m -> m.classId().equals(classId))
                    .forEach(m -> bySource.computeIfAbsent(m.sourceClassId(), k -> new ArrayList<>()).add(m.column()));
            if (!bySource.isEmpty()) {
                body.append("\tif TG_OP = 'INSERT' then\n");
                bySource.forEach((source, columns) -> body.append(String.format("\t\tselect %s into %s from \"Z#%s\" where id = new.id;\n",
                        columns.stream().collect(Collectors.joining(", ")),
                        columns.stream().map(c -> "new." + c).collect(Collectors.joining(", ")), source)));
                body.append("\tend if;\n");
            }
            mapColumns.stream().filter(m -> m.sourceClassId().equals(classId))
                    .forEach(m -> body.append(String.format("\tupdate \"Z#%s\" set %s = new.%s where id = new.id and %s is distinct from new.%s;\n",
                            m.classId(), m.column(), m.column(), m.column(), m.column())));
            if (body.length() > 0) {
                scripts.add(createTrigger("MAP", classId, "before insert or update", body + "\treturn new;\n"));
            }
        }
        return scripts;
    }

    /**
     * Fills the mapped attributes just added (keys "classId:columnName") from their sources; in
     * postponed mode nothing (see getPostponedDeployFillMapColumnScripts).
     */
    public List<String> getFillMapColumnScripts(ActionMode mode, HashSet<String> newColumns) {
        return mode.isPostponed() ? List.of() : fills(newColumns).stream().map(MapColumnTriggerDeployer::fill).collect(Collectors.toList());
    }

    /**
     * In postponed mode the fills are stored as postponed actions instead of run.
     */
    public List<String> getPostponedDeployFillMapColumnScripts(ActionMode mode, HashSet<String> newColumns) {
        if (!mode.isPostponed()) {
            return List.of();
        }
        return fills(newColumns).stream().map(m -> SqlBuilder.getPostponedPrefix(m.classId(), m.qual(), null,
                "FILL_SYSTEM_COLUMNS", "FILL_MAP_COLUMN") + fill(m) + SqlBuilder.POSTPONED_POSTFIX).collect(Collectors.toList());
    }

    private List<MapColumn> fills(HashSet<String> newColumns) {
        return mapColumns.stream().filter(m -> newColumns.contains(m.classId() + ":" + m.column())).collect(Collectors.toList());
    }

    private static String fill(MapColumn m) {
        return String.format("update \"Z#%s\" t set %s = s.%s from \"Z#%s\" s where s.id = t.id;",
                m.classId(), m.column(), m.column(), m.sourceClassId());
    }


    private boolean isInScope(String classId) {
        return infoFromPck.isEmpty() || infoFromPck.containsKey(classId);
    }
}
