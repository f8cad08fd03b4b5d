/*
 * Checks the changes ModelComparator lists between a current and a desired model, mostly by their
 * simple class names in order. Each test builds the two-table model with model(), clones it with
 * copy(), edits one side and compares. A few assertions then look inside single changes for the
 * table, column or partition they carry. The info field belongs to the test instance, which JUnit
 * Jupiter creates per test method by default, so flags set in one test do not reach another.
 */
package org.apache.ddlutils.alteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Types;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.model.*;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.apache.ddlutils.platform.DefaultTableDefinitionChangesPredicate;
import org.junit.jupiter.api.Test;

class ModelComparatorTest {

    /**
     * Trigger function body; triggersViewsAndPartitions gets a differing body by replacing "null"
     * with "return new".
     */
    private static final String FN = "create function f() returns trigger as $function$ begin null; end $function$";
    private final PlatformInfo info = new PlatformInfo();

    static Column col(String name, int type, String size) {
        Column c = new Column();
        c.setName(name);
        c.setTypeCode(type);
        c.setSize(size);
        return c;
    }

    /**
     * Every table is named "Z#" plus its class id and gets a NUMERIC(38) primary key ID as its
     * first column, ahead of the given columns.
     */
    static Table table(String classId, Column... columns) {
        Table t = new Table();
        t.setName("Z#" + classId);
        t.setClassId(classId);
        Column id = col("ID", Types.NUMERIC, "38");
        id.setPrimaryKey(true);
        t.addColumn(id);
        for (Column c : columns) {
            t.addColumn(c);
        }
        return t;
    }

    static Index index(Table t, String name, boolean unique, String column) {
        Index ix = unique ? new UniqueIndex() : new NonUniqueIndex();
        ix.setName(name);
        ix.addColumn(new IndexColumn(t.findColumn(column)));
        t.addIndex(ix);
        return ix;
    }

    /** ACC with an index, a check, a view and a log trigger; DOC with a foreign key to ACC and a partition. */
    static Database model() {
        Table acc = table("ACC", col("C_SUM", Types.NUMERIC, "17"), col("C_NAME", Types.VARCHAR, "100"));
        Table doc = table("DOC", col("C_ACC", Types.NUMERIC, "38"));
        index(acc, "Z#IX_ACC_SUM", false, "C_SUM");
        index(acc, "ACC_NAME", false, "C_NAME");
        ForeignKey fk = new ForeignKey("FK_DOC_ACC");
        fk.setForeignTable(acc);
        fk.addReference(new Reference(doc.findColumn("C_ACC"), acc.findColumn("ID")));
        doc.addForeignKey(fk);
        acc.addCheckConstraint(new CheckConstraint("CH_ACC_SUM", "\"C_SUM\" > 0"));
        acc.addViewDdl(new ViewDdl("V_ACC", "CREATE OR REPLACE VIEW \"V_ACC\" AS SELECT 1"));
        acc.addTrigger(TriggerFactory.createTrigger("LOG_ACC", "create trigger LOG_ACC;", FN));
        doc.setPartitionBy("RANGE (\"ID\")");
        doc.getPartitions().put("Z#DOC_1", "FOR VALUES FROM (0) TO (100)");
        Database db = new Database("db");
        db.addTable(acc);
        db.addTable(doc);
        return db;
    }

    /**
     * The tests edit one side after copying and expect the other side to stay as it was built.
     */
    static Database copy(Database db) {
        return new CloneHelper().clone(db);
    }

    private List<ModelChange> compare(Database current, Database desired) {
        ModelComparator comparator = new ModelComparator(info, new DefaultTableDefinitionChangesPredicate(), false);
        // With this off, removing DOC's primary key column ID is expected as primary key changes
        // only, with no RemoveColumnChange for ID.
        comparator.setCanDropPrimaryKeyColumns(false);
        return comparator.compare(current, desired);
    }

    /**
     * Simple class names let a test assert the kinds of changes and their order without comparing
     * change contents.
     */
    private static List<String> kinds(List<ModelChange> changes) {
        return changes.stream().map(c -> c.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    void sameModelGivesNoChangeAndNewTablesGiveTheirObjects() {
        Database model = model();
        assertEquals(List.of(), compare(model, copy(model)));

        // From an empty database both tables come first, then ACC's indexes, check, view and log
        // trigger, and only after those DOC's foreign key and partitions.
        List<ModelChange> changes = compare(new Database(), model);
        assertEquals(List.of("AddTableChange", "AddTableChange", "AddIndexChange", "AddIndexChange", "AddCheckConstraintChange",
                "AddViewDdlChange", "AddLogTriggerDdlChange", "AddForeignKeyChange", "CreateTablePartitionsChange"), kinds(changes));
        // The AddTableChange holds the desired model's own table object.
        assertSame(model.getTable(0), ((AddTableChange) changes.get(0)).getNewTable());
    }

    @Test
    void columnsPrimaryKeyAndViewsRecreated() {
        Database current = model();
        Database desired = copy(current);
        Table acc = desired.findTable("Z#ACC");
        // Trace of the expected list: dropping C_NAME gives RemoveColumnChange; C_NEW at position
        // 1, right after ID, gives AddColumnChange with next column C_SUM; C_SUM going from size
        // 17 to 20 gives ColumnDefinitionChange; C_END appended gives AddColumnChange with no next
        // column.
        acc.removeColumn(acc.findColumn("C_NAME"));
        acc.addColumn(1, col("C_NEW", Types.VARCHAR, "10"));
        acc.addColumn(col("C_END", Types.DATE, null));
        acc.findColumn("C_SUM").setSize("20");
        // The second index, ACC_NAME, now uses C_NEW and is expected as an UpdateIndexChange
        // followed by an AddIndexChange.
        acc.getIndices()[1].getColumns()[0].setName("C_NEW");
        Table doc = desired.findTable("Z#DOC");
        // DOC's key moves from ID to C_ACC: RemovePrimaryKeyChange, then AddPrimaryKeyChange on
        // C_ACC.
        doc.removeColumn(doc.findColumn("ID"));
        doc.findColumn("C_ACC").setPrimaryKey(true);
        // a view of the database only is dropped and created again with its DDL read
        current.findTable("Z#ACC").addViewDdl(new ViewDdl("V_USR", "CREATE OR REPLACE VIEW \"V_USR\" AS SELECT 3"));

        List<ModelChange> changes = compare(current, desired);
        assertEquals(List.of("RemoveColumnChange", "AddColumnChange", "ColumnDefinitionChange", "AddColumnChange", "RemovePrimaryKeyChange",
                "AddPrimaryKeyChange", "UpdateIndexChange", "AddIndexChange", "RemoveViewDdlChange", "RemoveViewDdlChange",
                "AddViewDdlChange", "AddViewDdlChange"), kinds(changes));
        // Both views of ACC are dropped and then created again, V_USR last, at index 11.
        assertEquals("V_USR", ((AddViewDdlChange) changes.get(11)).getNewViewDdl().getName());
        // Changes point at the current model's table, not at the desired one.
        assertSame(current.findTable("Z#ACC"), ((TableChange) changes.get(0)).getChangedTable());
        assertEquals("C_SUM", ((AddColumnChange) changes.get(1)).getNextColumn().getName());
        assertNull(((AddColumnChange) changes.get(3)).getNextColumn());
        assertEquals("C_ACC", ((AddPrimaryKeyChange) changes.get(5)).getPrimaryKeyColumns()[0].getName());
    }

    @Test
    void postponedNotNullAndIndex() {
        // With setPostonedNode on, making C_SUM required, the new required column C_REQ and the
        // new unique index are expected as postponed changes, and the added C_REQ itself is
        // created without NOT NULL, as checked below.
        info.getApplyMode().setPostonedNode(true);
        Database current = model();
        Database desired = copy(current);
        Table acc = desired.findTable("Z#ACC");
        acc.findColumn("C_SUM").setRequired(true);
        index(acc, "Z#IX_ACC_NAME", true, "C_NAME");
        acc.addColumn(col("C_REQ", Types.DATE, null));
        acc.findColumn("C_REQ").setRequired(true);
        List<ModelChange> changes = compare(current, desired);
        assertEquals(List.of("PostponedColumnChange", "AddColumnChange", "PostponedColumnChange", "PostponedAddIndexChange",
                "RemoveViewDdlChange", "AddViewDdlChange"), kinds(changes));
        assertFalse(((AddColumnChange) changes.get(1)).getNewColumn().isRequired());
    }

    @Test
    void indexesChecksForeignKeysChangedOrSkipped() {
        Database current = model();
        index(current.findTable("Z#ACC"), "Z#IX_OLD", false, "C_NAME");
        Database desired = copy(current);
        Table acc = desired.findTable("Z#ACC");
        acc.removeIndex(acc.findIndex("Z#IX_OLD"));
        acc.removeIndex(acc.findIndex("ACC_NAME"));
        index(acc, "ACC_NAME", true, "C_NAME");
        acc.findIndex("Z#IX_ACC_SUM").getColumns()[0].setName("C_NAME");
        acc.findCheckConstraint("CH_ACC_SUM").setCondition("\"C_SUM\" >= 0");
        Reference ref = desired.findTable("Z#DOC").getForeignKeys()[0].getReference(0);
        ref.setForeignColumn(acc.findColumn("C_SUM"));

        // Expected trace: Z#IX_OLD, only in current, gives RemoveIndexChange; ACC_NAME recreated
        // as unique and Z#IX_ACC_SUM moved to C_NAME each give an UpdateIndexChange plus an
        // AddIndexChange; the new condition gives the two check changes; the reference moved to
        // C_SUM gives RemoveForeignKeyChange plus AddForeignKeyChange.
        assertEquals(List.of("RemoveIndexChange", "UpdateIndexChange", "AddIndexChange", "UpdateIndexChange", "AddIndexChange",
                "UpdateCheckConstraintChange", "AddCheckConstraintChange", "RemoveForeignKeyChange", "AddForeignKeyChange"),
                kinds(compare(current, desired)));
        // the casts PostgreSQL adds to a condition it reads back are no difference
        current.findTable("Z#ACC").findCheckConstraint("CH_ACC_SUM").setCondition("CHECK ((c_sum >= (0)::numeric))");
        assertEquals(0, compare(current, desired).stream().filter(c -> c instanceof ICheckConstraintChange).count());
        // With existing user indexes and constraints skipped, one of the two index pairs is
        // expected as a single SkippedIndexChange. The check changes stay absent because of the
        // condition set above, not because of this flag.
        info.setSkipExistsUserIndexConstraints(true);
        assertEquals(List.of("RemoveIndexChange", "UpdateIndexChange", "AddIndexChange", "SkippedIndexChange",
                "RemoveForeignKeyChange", "AddForeignKeyChange"), kinds(compare(current, desired)));
    }

    @Test
    void triggersViewsAndPartitions() {
        Database current = model();
        // LOG_OLD is in current only; in desired it is removed and also listed as a drop trigger.
        current.findTable("Z#ACC").addTrigger(TriggerFactory.createTrigger("LOG_OLD", "t;", FN));
        Database desired = copy(current);
        Table acc = desired.findTable("Z#ACC");
        acc.updateTrigger(TriggerFactory.createTrigger("LOG_ACC", "t;", FN.replace("null", "return new")));
        acc.removeTrigger(acc.findTrigger("LOG_OLD"));
        acc.addTrigger(TriggerFactory.createTrigger("LOG_NEW", "t;", FN));
        acc.addTrigger(TriggerFactory.createTrigger("USR_ACC", "t;", FN));
        acc.addDropTrigger(TriggerFactory.createDropTrigger("LOG_OLD", "drop trigger LOG_OLD;"));
        acc.addDropTrigger(TriggerFactory.createDropTrigger("LOG_NONE", "drop trigger LOG_NONE;"));
        acc.addViewDdl(new ViewDdl("V_NEW", "CREATE OR REPLACE VIEW \"V_NEW\" AS SELECT 2"));
        desired.findTable("Z#DOC").getPartitions().put("Z#DOC_2", "FOR VALUES FROM (100) TO (200)");

        List<ModelChange> changes = compare(current, desired);
        // Expected: V_NEW added, LOG_ACC updated for its new body, LOG_NEW added, LOG_OLD removed
        // once, then the partitions. USR_ACC gives no change, and neither does the drop of
        // LOG_NONE, which is in neither model.
        assertEquals(List.of("AddViewDdlChange", "UpdateLogTriggerDdlChange", "AddLogTriggerDdlChange", "RemoveLogTriggerDdlChange",
                "CreateTablePartitionsChange"), kinds(changes));
        // Only the new partition Z#DOC_2 is created; Z#DOC_1 exists in both models.
        assertEquals(List.of("Z#DOC_2"), List.copyOf(((CreateTablePartitionsChange) changes.get(4)).getPartitions().keySet()));
    }
}
