/*
 * Checks which changes PckFilter.filterChangesByPck keeps from one fixed comparison when it is
 * narrowed by PCK lines. filter builds both models, compares them with ModelComparator, parses the
 * given lines with ParsePckFile.parsePck and renders each kept change through describe. Every
 * assertion is therefore a list of "kind name" strings in the filter's order. The last test writes
 * a PCK file in ParsePckFile.PCK_CHARSET and reads it back through the File-based parser.
 */
package org.apache.ddlutils.pck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.*;
import org.apache.ddlutils.model.*;
import org.apache.ddlutils.platform.DefaultTableDefinitionChangesPredicate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Changes of a comparison narrowed by a PCK given as text. */
class PckFilterTest {

    /**
     * PCK attribute lines name the qual, not the column: "ATTR;ACC;NAME" selects C_NAME. The
     * column's size is "10" unless filter changes it.
     */
    static Column col(String classId, String name, String qual) {
        Column c = new Column();
        c.setName(name);
        c.setClassId(classId);
        c.setColumnQual(qual);
        c.setTypeCode(Types.VARCHAR);
        c.setSize("10");
        return c;
    }

    static Table table(String classId, Column... columns) {
        Table t = new Table();
        t.setName("Z#" + classId);
        t.setClassId(classId);
        Arrays.stream(columns).forEach(t::addColumn);
        return t;
    }

    /**
     * The kept changes, each as "kind name": ACC gains system columns, C_NAME, a user index and a
     * view; DOC, a child class of ACC, is new. sumSize changes the size of C_SUM.
     */
    static List<String> filter(String sumSize, String... pck) {
        Database current = new Database();
        // The current ACC has only C_SUM of size 10, so a sumSize of "10" leaves C_SUM unchanged
        // and "20" yields a ColumnDefinitionChange for it.
        current.addTable(table("ACC", col("ACC", "C_SUM", "SUM")));
        Table acc = table("ACC", col("ACC", "ID", null), col("ACC", "C_SUM", "SUM"), col("ACC", "C_NAME", "NAME"),
                col("ACC", "C_VALUE", null), col("ACC", "STATE_ID", "STATE_ID"), col("ACC", "CLASS_ID", null));
        acc.findColumn("C_SUM").setSize(sumSize);
        Index index = new NonUniqueIndex();
        index.setName("ACC_NAME_IDX");
        index.addColumn(new IndexColumn(acc.findColumn("C_NAME")));
        acc.addIndex(index);
        acc.addViewDdl(new ViewDdl("V_ACC", "CREATE OR REPLACE VIEW \"V_ACC\" AS SELECT 1"));
        Table doc = table("DOC", col("DOC", "ID", null), col("DOC", "C_VALUE", null), col("DOC", "C_DATE", "DATE"), col("DOC", "C_X", "X"));
        doc.setParentClassId("ACC");
        Database desired = new Database();
        desired.addTable(acc);
        desired.addTable(doc);

        List<ModelChange> changes = new ModelComparator(new PlatformInfo(), new DefaultTableDefinitionChangesPredicate(), false)
                .compare(current, desired);
        return PckFilter.filterChangesByPck(current, changes, ParsePckFile.parsePck(List.of(pck))).stream()
                .map(PckFilterTest::describe).collect(Collectors.toList());
    }

    static String describe(ModelChange change) {
        String kind = change.getClass().getSimpleName() + " ";
        if (change instanceof AddTableChange) {
            Table t = ((AddTableChange) change).getNewTable();
            return kind + t.getName() + Arrays.stream(t.getColumns()).map(Column::getName).collect(Collectors.toList());
        }
        if (change instanceof IColumnChange) {
            return kind + ((IColumnChange) change).getColumn().getName();
        }
        if (change instanceof IIndexChange) {
            return kind + ((IIndexChange) change).getIndex().getName();
        }
        // Any change that is not a new table, a column change or an index change is cast as
        // AddViewDdlChange, so the cases here expect only these kinds.
        return kind + ((AddViewDdlChange) change).getNewViewDdl().getName();
    }

    @Test
    void newTableAndSystemColumnsAndUserIndex() {
        // Comment and blank lines add nothing, and lower-case "class;DOC" still selects DOC. DOC
        // arrives without C_X, whose qual X is not named. ACC keeps C_NAME for ATTR NAME and also
        // CLASS_ID, which the third case, with ATTR NAME alone, does not keep.
        assertEquals(List.of("AddColumnChange C_NAME", "AddColumnChange CLASS_ID", "AddTableChange Z#DOC[ID, C_VALUE, C_DATE]",
                "AddIndexChange ACC_NAME_IDX"),
                filter("10", "# комментарий", "", "class;DOC", "ATTR;DOC;DATE", "ATTR;ACC;NAME", "INDEX;ACC;ACC_NAME_IDX"));
        // CLASS;ACC with TRANS;ACC keeps ID, C_VALUE, STATE_ID and CLASS_ID but not C_NAME, and
        // C_SUM gives no change at size 10.
        assertEquals(List.of("AddColumnChange ID", "AddColumnChange C_VALUE", "AddColumnChange STATE_ID", "AddColumnChange CLASS_ID"),
                filter("10", "CLASS;ACC", "TRANS;ACC", "ATTR;ACC;SUM"));
        assertEquals(List.of("AddColumnChange C_NAME"), filter("10", "ATTR;ACC;NAME"));
    }

    @Test
    void viewsKeptOnlyWithColumnChanges() {
        // With C_SUM resized, its change keeps V_ACC; adding C_NAME alone does not; a VIEW line
        // keeps the view with no column change at all.
        assertEquals(List.of("ColumnDefinitionChange C_SUM", "AddViewDdlChange V_ACC"), filter("20", "ATTR;ACC;SUM"));
        assertEquals(List.of("AddColumnChange C_NAME"), filter("20", "ATTR;ACC;NAME"));
        assertEquals(List.of("AddViewDdlChange V_ACC"), filter("10", "VIEW;ACC;V_ACC"));
    }

    @Test
    void parsesCp1251File(@TempDir File dir) throws Exception {
        File file = new File(dir, "skipped.pck");
        Files.write(file.toPath(), List.of("# пропущенные", "INDEX;ACC;ACC_NAME_IDX", "CONSTRAINT;ACC;CH_1", "TRANS;DOC"),
                ParsePckFile.PCK_CHARSET);
        Map<String, PckObject> pck = new ParsePckFile(file).parsePck();
        // The lines of the two classes end up as two entries, ACC and DOC.
        assertEquals(List.of("ACC", "DOC"), List.copyOf(pck.keySet()));
        // The index lookup here ignores case, since "acc_name_idx" finds ACC_NAME_IDX; index and
        // constraint lines give ACC no type or attributes.
        assertTrue(pck.get("ACC").findIndex("acc_name_idx") && pck.get("ACC").findConstraint("CH_1") && !pck.get("ACC").hasTypeOrAttrs());
        // TRANS;DOC marks DOC as needing a state id, matching how TRANS;ACC keeps STATE_ID in
        // filter.
        assertTrue(pck.get("DOC").isNeedStateId());
    }
}
