/*
 * Decides which schema changes to keep, given descriptions in infoFromPck keyed by class id: a
 * change survives only when the description covers the affected class, attribute, index,
 * constraint or view. filterChangesByPck is the entry point. It first scans all changes for a
 * column redefinition that passes, then walks the changes in order and hands each kind to the
 * private helpers. Accepted new tables and added columns are replayed onto a cloned model, so
 * later index checks in the same pass can see them. New tables come back with their undescribed
 * columns removed, and PckFilterable changes append their own results.
 */
package org.apache.ddlutils.pck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ICheckConstraintChange;
import org.apache.ddlutils.alteration.IColumnChange;
import org.apache.ddlutils.alteration.IForeignKeyChange;
import org.apache.ddlutils.alteration.IIndexChange;
import org.apache.ddlutils.alteration.IPrimaryKeyChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.PckFilterable;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;

/**
 * Фильтруют по признаку атрибутов, если что-то находится в pck, но отсутствует в базе то удаление не применяется
 * А если добавляется в бд, но отсутствует в PCK, то не добавляется
 * В случае структурных колонок структура проверяется рекурсивно.
 */
public class PckFilter {

    /**
     * Name of the state-id system column. isSystemColumn compares it ignoring case, while
     * hasNewStateIdColumn compares it exactly after stripping double quotes.
     */
    public static final String STATE_ID = "STATE_ID";

    /**
     * Returns a new list in input order. A change matched by no branch and not PckFilterable is
     * dropped. currentModel itself is not changed, because accepted changes are applied only to
     * the clone.
     */
    public static List<ModelChange> filterChangesByPck(Database currentModel, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        List<ModelChange> result = new ArrayList<>();
        // Accepted AddTable and AddColumn changes are applied here so that existsInDb can find
        // columns created earlier in the same list. Order matters: an index change placed before
        // its column's AddColumnChange will not see that column.
        Database dbModelWithNewTablesAndColumns = new CloneHelper().clone(currentModel);
        // Computed over the whole list before the loop, so a view change placed ahead of a column
        // change still knows about it. This flag decides whether view changes are kept without
        // checking names.
        boolean columnModification = changes.stream()
                .anyMatch(change -> (change instanceof ColumnDefinitionChange || change instanceof PostponedColumnChange) &&
                        checkByPck((IColumnChange) change, changes, infoFromPck, currentModel)
                );

        for (ModelChange change : changes) {
            // A new table is kept only if its class is described with a type or attributes and,
            // for a subclass table, addNewTableFilterPck accepts its parent.
            if (change instanceof AddTableChange) {
                AddTableChange tableChange = (AddTableChange) change;
                PckObject pckObject = infoFromPck.get(tableChange.getNewTable().getClassId());
                if (pckObject != null && pckObject.hasTypeOrAttrs() && addNewTableFilterPck(tableChange, changes, infoFromPck)) {
                    // The same AddTableChange object is added after its columns are trimmed in
                    // place. It is then applied to the clone, so the clone receives the trimmed
                    // table.
                    result.add(addColumnFilterNewTablePck(tableChange, pckObject, changes, infoFromPck, currentModel));
                    change.apply(dbModelWithNewTablesAndColumns, false);
                }
            } else if (change instanceof IColumnChange) {
                if (checkByPck((IColumnChange) change, changes, infoFromPck, currentModel)) {
                    // Only additions are replayed onto the clone. Redefinitions and removals are
                    // kept in the result but not applied.
                    if (change instanceof AddColumnChange) { change.apply(dbModelWithNewTablesAndColumns, false); }
                    result.add(change);
                }
            } else if (change instanceof IPrimaryKeyChange) {
                IPrimaryKeyChange pkChange = (IPrimaryKeyChange) change;
                Table pkTable = pkChange.getTable();
                PckObject pckObject = infoFromPck.get(pkTable.getClassId());
                if (pckObject != null && pckObject.hasTypeOrAttrs()) {
                    result.add(change);
                }
            } else if (change instanceof IIndexChange) {
                IIndexChange indexChange = (IIndexChange) change;
                Table table = indexChange.getTable();
                PckObject pckObject = infoFromPck.get(table.getClassId());
                Index index = indexChange.getIndex();
                // System indexes are judged by checkNeedAddSysIndexChange. User indexes need their
                // name listed in the description of the table's class. currentModel is passed both
                // as database and as currentModel.
                if (checkNeedAddSysIndexChange(table, index, pckObject, currentModel, indexChange, infoFromPck, currentModel, dbModelWithNewTablesAndColumns) ||
                    (TypeIndex.isUserIndex(index) && pckObject != null && pckObject.findIndex(index.getName()))) {
                    result.add(change);
                }
            } else if (change instanceof ICheckConstraintChange) {
                ICheckConstraintChange constraintChange = (ICheckConstraintChange) change;
                CheckConstraint checkConstraint = constraintChange.getConstraint();
                PckObject pckObject = infoFromPck.get(constraintChange.getTable().getClassId());
                if (pckObject != null && pckObject.findConstraint(checkConstraint.getName())) {
                    result.add(change);
                }
            } else if (change instanceof IForeignKeyChange) {
            //    скорее всего фильтровать по таблицам, а не по колонкам надо, структурные
                IForeignKeyChange foreignKeyChange = (IForeignKeyChange) change;
                Table foreignKeyTable = foreignKeyChange.getTable();
                PckObject pckObject = infoFromPck.get(foreignKeyTable.getClassId());
                // Any description of the table's class keeps the foreign key change, whatever its
                // columns are.
                if (pckObject != null) {
                    result.add(change);
                } else {
                    // Without a description, only the local column of the first reference is
                    // checked. With pckObject null, addColumnFilterPck can pass only for a
                    // structured column (non-null struct id).
                    Reference ref = foreignKeyChange.getForeignKey().getReference(0);
                    Column foreignKeyColumn = ref != null ?  foreignKeyChange.getForeignKey().getReference(0).getLocalColumn() : null;
                    Column columnTable = foreignKeyColumn != null ? foreignKeyTable.findColumn(foreignKeyColumn.getName()) : null;
                    if (columnTable != null && addColumnFilterPck(columnTable.getComponentStructId(), foreignKeyColumn.getColumnQual(), pckObject, infoFromPck, columnTable, currentModel)) {
                        result.add(change);
                    }
                }
            } else if (change instanceof AddViewDdlChange) {
                // When any column redefinition survives, view additions and removals are all kept.
                // Otherwise an addition needs its view name listed, and a removal is dropped.
                if (columnModification) {
                    result.add(change);
                } else {
                    AddViewDdlChange viewChange = (AddViewDdlChange) change;
                    PckObject pckObject = infoFromPck.get(viewChange.getTable().getClassId());
                    if (pckObject != null && pckObject.findView(viewChange.getNewViewDdl().getName())) {
                        result.add(change);
                    }
                }
            } else if (change instanceof RemoveViewDdlChange) {
                if (columnModification) {
                    result.add(change);
                }
            } else {
                // Partition creation follows the same rule as new tables: the class must be
                // described with a type or attributes.
                if (change instanceof CreateTablePartitionsChange) {
                    CreateTablePartitionsChange createTablePartitionsChange = (CreateTablePartitionsChange) change;
                    PckObject pckObject = infoFromPck.get(createTablePartitionsChange.getTable().getClassId());
                    if (pckObject != null && pckObject.hasTypeOrAttrs()) {
                        result.add(change);
                    }
                }
                // The change filters itself and adds whatever it accepts to result. This runs
                // independently of the partitions check above.
                if (change instanceof PckFilterable) {
                    ((PckFilterable) change).filter(currentModel, changes, infoFromPck, dbModelWithNewTablesAndColumns, result);
                }
            }
        }
        return result;
    }

    /**
     * True when some non-system index on the table has a first column that appears, compared
     * case-insensitively, among the system index's columns, and that index is either named in the
     * description or present on the same-named table in database. Example: system index on (ID,
     * SN) and a user index on (sn, X) that is listed in the description gives true. Only the
     * candidate's first column is compared.
     */
    private static boolean checkExistsIndexedColumInAnotherIndex(Table indexTable, Index sourceSysIndex, PckObject pckObject, Database database) {
        List<String> sysIndColumnNamesLowCase = Arrays.stream(sourceSysIndex.getColumns()).map(column -> column.getName().toLowerCase()).collect(Collectors.toList());

        Predicate<Index> isUserIndex = index -> !TypeIndex.isSysIndex(index);

        Predicate<Index> haveSameColumn = index -> index.getColumnCount() > 0 &&
                sysIndColumnNamesLowCase.contains(index.getColumns()[0].getName().toLowerCase());

        Predicate<Index> isInPCK = index -> pckObject != null &&
                pckObject.findIndex(index.getName());

        Predicate<Index> isInBD = index -> database.findTable(indexTable.getName()) != null &&
                database.findTable(indexTable.getName()).findIndex(index.getName()) != null;


        Optional<Index> oi = Arrays.stream(indexTable.getIndices())
                .filter(isUserIndex.and(haveSameColumn).and(isInPCK.or(isInBD)))
                .findAny();
        return oi.isPresent();
    }

    /**
     * Columns with no qualifier, or STATE_ID qualified as STATE_ID, are judged by name as system
     * columns; passing null there means an existing table. Any other column needs its qualifier
     * listed as an attribute of its class, or must pass the structured nested check.
     */
    private static boolean checkByPck(IColumnChange columnChange, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Database currentModel) {
        Column column = columnChange.getColumn();
        if (isSystemColumn(column)) {
            return addSystemColumnFilter(column, changes, infoFromPck, null);
        } else {
            PckObject pckObject = infoFromPck.get(column.getClassId());
            return addColumnFilterPck(column.getComponentStructId(), column.getColumnQual(), pckObject, infoFromPck, column, currentModel);
        }
    }

    /**
     * Returns true only for system indexes. Adding an index whose name already exists on the table
     * in the database is rejected. With a description, an addition needs no described or existing
     * user index starting on one of its columns and needs its first column present in the clone. A
     * removal instead needs such a user index to exist. Without a description, the result depends
     * on the structured check of the first column.
     */
    private static boolean checkNeedAddSysIndexChange(Table indexTable, Index sourceSysIndex, PckObject pckObject, Database database, IIndexChange indexChange,
                                                      Map<String, PckObject> infoFromPck, Database currentModel, Database dbModelWithNewTablesAndColumns) {
        if (!TypeIndex.isSysIndex(sourceSysIndex)) { return false; }

        if (checkExitsSystemIndexInDB(indexTable, sourceSysIndex, indexChange, currentModel)) { return false; }

        boolean indexInPCKCheck = false;

        boolean structReqInPCKCheck = false;

        boolean existsIndexedColumInAnotherIndex = checkExistsIndexedColumInAnotherIndex(indexTable, sourceSysIndex, pckObject, database);

             if (pckObject != null) {
                // If the description lists no indexes, an addition is rejected as soon as the
                // database table already has an index using any of its columns.
                if (pckObject.getIndexes().isEmpty() &&
                        (indexChange instanceof AddIndexChange ||
                              indexChange instanceof PostponedAddIndexChange
                        )
                ) {
                    for (IndexColumn column : sourceSysIndex.getColumns()) {
                        if ((database.findTable(indexTable.getName()) != null) &&
                                ((database.findTable(indexTable.getName())).isExistsIndexWithColumn(column.getName())
                        )) {
                            return false;
                        }
                    }
                }

            // An index with zero columns yields null, so existsInDb is false and an addition is
            // rejected.
            Column indexColumn = indexChange.getIndex().getColumnCount() == 0 ? null
                    : indexChange.getIndex().getColumn(0).getColumn();
            indexInPCKCheck = (indexChange instanceof RemoveIndexChange) ? existsIndexedColumInAnotherIndex :  (!existsIndexedColumInAnotherIndex && existsInDb(dbModelWithNewTablesAndColumns, indexColumn));

        } else {
             // Double quotes are stripped from the index column name before looking it up on the
             // table. pckObject is null on this path, so only structured columns can pass.
             IndexColumn indexColumn = indexChange.getIndex().getColumns()[0];
             Column column = indexColumn != null ? indexTable.findColumn(indexColumn.getName().replace("\"", "")) : null;

             structReqInPCKCheck = column == null ? false :
                     (!existsIndexedColumInAnotherIndex && indexColumn.getColumn() != null &&
                     addColumnFilterPck(column.getComponentStructId(), indexColumn.getColumn().getColumnQual(), null, infoFromPck, column, currentModel));
           }
        return indexInPCKCheck || structReqInPCKCheck;
    }

    /**
     * Searches by class id rather than table name, so tables added earlier to the clone are found
     * as well.
     */
    private static boolean existsInDb(Database model, Column column) {
        if (column == null) { return false; }
        Table table = model.findTableClassName(column.getClassId());
        return table != null && table.findColumn(column.getName()) != null;
    }

    /**
     * Only additions are checked; for any other change the index never counts as existing.
     */
    private static boolean checkExitsSystemIndexInDB(Table indexTable, Index sourceSysIndex, IIndexChange indexChange, Database database) {
        if (!(indexChange instanceof AddIndexChange) && !(indexChange instanceof PostponedAddIndexChange)) { return false; }

        return (database.findTable(indexTable.getName()) != null) &&
                ((database.findTable(indexTable.getName())).findIndex(sourceSysIndex.getName()) != null);
    }

    /**
     * A root table always passes. A subclass table passes unless its parent class is undescribed
     * and also created by an AddTableChange in the same list.
     */
    private static boolean addNewTableFilterPck(AddTableChange tableChange, List<ModelChange> changes,
                                                Map<String, PckObject> infoFromPck) {
        if (tableChange.getNewTable().getParentClassId() != null) {
            String parentClassName = tableChange.getNewTable().getParentClassId();
            return findParentClass(parentClassName, changes, infoFromPck);
        } else {
            return true;
        }
    }

    /**
     * A non-null newTable means the column belongs to a table being created. For new tables, ID,
     * SN, SU, COLLECTION_ID and STATE_ID are always kept; otherwise they need the type flag or the
     * need-state-id flag. C_VALUE needs the type flag even on a new table. CLASS_ID is kept when a
     * described subclass table is being added, or when the class's STATE_ID column itself passes.
     * Unrecognised names pass.
     */
    private static boolean addSystemColumnFilter(Column column, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Table newTable) {
        boolean isNewTable = newTable != null;
        switch (column.getName().toUpperCase()) {
            case "CLASS_ID":
                return findChildClass(column.getClassId(), changes, infoFromPck) ||
                        hasNewStateIdColumn(column.getClassId(), changes, infoFromPck, newTable);
            case "ID":
            case "SN":
            case "SU":
            case "COLLECTION_ID":
                return isNewTable || isTypeInPck(infoFromPck, column.getClassId());
            case "STATE_ID":
                return isNewTable || isNeedStateId(infoFromPck, column.getClassId());
            case "C_VALUE":
                return isTypeInPck(infoFromPck, column.getClassId());
            default:
                return true;
        }
    }

    /**
     * A null column is not a system column, and every column without a qualifier is one. && binds
     * tighter than ||, so the STATE_ID test needs both the name and the qualifier to match.
     */
    private static boolean isSystemColumn(Column column) {
        return column != null &&
                (column.getColumnQual() == null || STATE_ID.equalsIgnoreCase(column.getName()) && STATE_ID.equalsIgnoreCase(column.getColumnQual()));
    }

    /**
     * Edits the new table in place. A non-system primary key column is kept regardless of the
     * description. Example: a column qualified C_NAME survives only if
     * pckObject.findAttribute("C_NAME") is true.
     */
    private static AddTableChange addColumnFilterNewTablePck(AddTableChange tableChange, PckObject pckObject, List<ModelChange> changes,
                                                             Map<String, PckObject> infoFromPck, Database currentModel) {
        Column[] columns = tableChange.getNewTable().getColumns();
        for (Column column : columns) {
            if (isSystemColumn(column) && !addSystemColumnFilter(column, changes, infoFromPck, tableChange.getNewTable())) {
                tableChange.getNewTable().removeColumn(column);
            } else if (!isSystemColumn(column) && !column.isPrimaryKey() &&
                    !addColumnFilterPck(column.getComponentStructId(), column.getColumnQual(), pckObject, infoFromPck, column, currentModel) ) {
                tableChange.getNewTable().removeColumn(column);
            }
        }
        return tableChange;
    }

    /**
     * Two routes to true. A plain column (null struct id) needs a description that lists its
     * qualifier. A structured column is decided by needApplyNested alone, ignoring pckObject.
     */
    private static boolean addColumnFilterPck(String structName, String columnName, PckObject pckObject,
                                              Map<String, PckObject> infoFromPck, Column column, Database currentModel) {
        return pckObject != null && structName == null && columnFilterPck(columnName, pckObject) ||
                structName != null && column.needApplyNested(currentModel, infoFromPck);
    }

    /**
     * A missing qualifier never matches an attribute.
     */
    private static boolean columnFilterPck(String columnName, PckObject pckObject) {
        if (columnName != null) {
            return pckObject.findAttribute(columnName);
        } else {
            return false;
        }
    }

    /**
     * True if the parent class is described. Otherwise it is false only when the list creates the
     * parent with an AddTableChange and that class has no description; a parent that is neither
     * described nor created gives true.
     */
    private static boolean findParentClass(String className, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        PckObject pckObject = infoFromPck.get(className);
        if (pckObject != null) {
            return true;
        } else {
            for (ModelChange mChange : changes) {
                if (mChange instanceof AddTableChange) {
                    AddTableChange aChange = (AddTableChange) mChange;
                    String getClassName = aChange.getNewTable().getClassId();
                    if (getClassName.equals(className)) {
                        PckObject pckObjectClass = infoFromPck.get(getClassName);
                        if (pckObjectClass == null) return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when the list adds a table whose parent is className and which itself has a
     * description.
     */
    private static boolean findChildClass(String className, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        for (ModelChange mChange : changes) {
            if (mChange instanceof AddTableChange) {
                AddTableChange aChange = (AddTableChange) mChange;
                if (aChange.getNewTable().getParentClassId() != null) {
                    String getClassName = aChange.getNewTable().getParentClassId();
                    if (getClassName.equals(className)) {
                        PckObject pckObjectClass = infoFromPck.get(aChange.getNewTable().getClassId());
                        if (pckObjectClass != null) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The containsKey check keeps an undescribed class from reaching isHaveType.
     */
    private static boolean isTypeInPck(Map<String, PckObject> infoFromPck, String classId) {
        return infoFromPck.containsKey(classId) && infoFromPck.get(classId).isHaveType();
    }

    private static boolean isNeedStateId(Map<String, PckObject> infoFromPck, String classId) {
        return infoFromPck.containsKey(classId) && infoFromPck.get(classId).isNeedStateId();
    }

    /**
     * An empty map means no descriptions were given, so every system object is needed. Otherwise
     * the class must be described with a type or attributes.
     */
    public static boolean isNeedSystemObject(Map<String, PckObject> infoFromPck, String classId) {
        return infoFromPck.isEmpty() || (!infoFromPck.isEmpty() && infoFromPck.containsKey(classId) && infoFromPck.get(classId).hasTypeOrAttrs());
    }

    /**
     * STATE_ID is first looked up on the new table. Failing that, it is taken from an
     * AddColumnChange in the list for the same class whose new column is named STATE_ID after
     * quote stripping. The column found is then judged by the STATE_ID rule of
     * addSystemColumnFilter. That rule does not call back here, so the recursion stops.
     */
    private static boolean hasNewStateIdColumn(String classId, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Table newTable) {
        Column column = newTable == null ? null : newTable.findColumn(STATE_ID);
        if (column == null) {
            AddColumnChange addColumnChange = changes.stream()
                    .filter(AddColumnChange.class::isInstance)
                    .map(AddColumnChange.class::cast)
                    .filter(ch -> classId.equals(ch.getClassId()) && STATE_ID.equals(ch.getNewColumn().getName().replace("\"", "")))
                    .findAny().orElse(null);
            if (addColumnChange != null) {
                column = addColumnChange.getColumn();
            }
        }
        return column != null && addSystemColumnFilter(column, changes, infoFromPck, newTable);
    }
}
