/*
 * Builds PostgreSQL DDL text that adds audit logging to a class table "Z#<classId>". It produces a
 * plpgsql trigger function log_valsh_<classid>, an AFTER row trigger that calls it, and the
 * matching drop statements. The function body joins three sections: an insert block, a delete
 * block and a per-column update/delete block. Each block fills obj_id, qual, base_id and value,
 * then performs logvals. Column flags come from the last hex digit of each column's logging
 * attribute, and values are turned into text according to the column's base class.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DefaultColumnInfo;

public class LoggingTriggersGenerator {
    /**
     * Bit masks tested against the logging digit. With 8 set, changes to or from null are also
     * logged. With 4 set, inserts are logged and the trigger also fires on insert.
     */
    public static final byte ATTR_LOGGING_EMPTY = 8;
    public static final byte ATTR_LOGGING_NEW = 4;
    private final static String TIMESTAMP = "TIMESTAMP";
    private static final String REFERENCE = "REFERENCE";
    private final static String TO_CHAR = "to_char(%s)";

    /**
     * Arguments in order are the lower-cased function name, the class id stored in c, and the
     * body. The function raises an exception when get_ses_id() or get_usr() yields null, so each
     * logged change needs an initialised session. PostgreSQL ignores the value returned by an
     * AFTER row trigger, so RETURN NEW has no effect on delete.
     */
    private final static String CREATE_TRIGGER_FUN = "CREATE OR REPLACE FUNCTION log_valsh_%s()\r\n" +
            " RETURNS trigger\r\n" +
            " LANGUAGE plpgsql\r\n" +
            "AS $function$ \r\ndeclare " +
            "c varchar(16); val_id varchar(128); obj_id varchar(128); audsid numeric; user_id varchar(70); qual varchar(700);base_id varchar(16); value varchar(4000); val_ varchar(4000); dummy varchar(1); \r\nbegin \r\n" +
            "\tc:='%s'; \r\n\t" +
            "audsid:=get_ses_id(); \r\n\t" +
            "user_id:=get_usr(); \r\n\t" +
            "val_:=''; \r\n\t" +
            "if audsid is null or user_id is null then RAISE EXCEPTION 'Attempt to change data in the noninitialized session!'; end if; \r\n\t" +
            "%s \tRETURN NEW; \r\nend; \r\n" +
            LoggingTriggersGenerator.FUNCTION + "; \r\n";

    /**
     * Arguments are the class id for the quoted trigger name, the optional " insert or " event,
     * the class id for the quoted table, and the lower-cased class id for the function. The
     * function name is unquoted, so PostgreSQL folds it to lower case anyway.
     */
    private final static String CREATE_LOGGING_TRIGGER = "create trigger \"LOG_Z#%s\" \r\n" +
            "AFTER %s update or delete ON \"Z#%s\" FOR EACH row execute procedure log_valsh_%s(); \r\n";

    private final static String SECTION_CALL_FUNC_LOGVALS = "perform logvals(obj_id, audsid, user_id,qual, base_id, value, c); \r\n";

    /**
     * When the rendered column is null, COALESCE falls back to c, the class id. The %s takes a
     * value rendered with the new. prefix.
     */
    private final static String SECTION_INSERT = "if TG_OP='INSERT' then \r\n" +
            "\t\tobj_id:=new.id; qual:='#NEWOBJ#';base_id:='STRUCTURE'; value:= COALESCE(%s, c); \r\n" +
            "\t\t" + SECTION_CALL_FUNC_LOGVALS +
            "\tend if; \r\n";

    /**
     * The first %s takes the reference-lookup block that sets val_id and val_. It must come first
     * because the value placed in the second %s may read those variables.
     */
    private final static String SECTION_DELETE = "\tif TG_OP='DELETE' then \r\n" + "%s" +
            "\t\tobj_id:=old.id; qual:='#DELOBJ#';base_id:='STRUCTURE'; value:= COALESCE(%s, c); \r\n" +
            "\t\t" + SECTION_CALL_FUNC_LOGVALS +
            "\tend if; \r\n";

    private final static String SECTION_UPDATE_DELETE = "\tif TG_OP!='INSERT' then \r\n %s" +
            " \tend if; \r\n";

    private final static String SECTION_INIT_VAR = "\t\t\tobj_id:=old.id; qual:='%s';base_id:='%s'; value:=%s; \r\n";
    /**
     * Fires on delete or on any real change, including null-to-value and value-to-null. When
     * exactly one side is null the equality is null, COALESCE turns it into false and the not
     * makes it true. Both sides null counts as unchanged.
     */
    private final static String IF_FOR_EMPTY_VALUE = "\t\tif TG_OP='DELETE' or (not ((new.%s is null and old.%s is null or COALESCE(new.%s = old.%s,false)))) then \r\n";
    /**
     * Without the empty flag, only rows whose old value is non-null are logged. A comparison with
     * a null new value yields null, which COALESCE treats as a change. So clearing a value is
     * logged, but setting one from null is not.
     */
    private final static String IF_FOR_NOT_EMPTY_VALUE = "\t\tif not old.%s is null and (TG_OP='DELETE' or COALESCE(new.%s != old.%s,true)) then \r\n";

    /**
     * Loads the display value of the referenced row: val_id gets the old key as text and val_ gets
     * the default column of the target table. Both are emptied when the old key is null.
     */
    private final static String SELECT_DEF_VALUE = "\t\tif old.%s is not null then \r\n" +
            "\t\t\tval_id:= to_char(old.%s); \r\n" +
            "\t\t\tselect %s into val_ from %s where id=%s; \r\n" +
            "\t\telse val_id:= ''; val_:= ''; \r\n" +
            "\t\tend if; \r\n";


    private final static String FUNCTION = "$function$";

    /**
     * Builds the insert section only to learn whether any column carries the new flag, which
     * decides if the trigger also fires on insert. An empty list gives an update-or-delete
     * trigger.
     */
    public static String generateDDLTrigger(Map<String, HibernateClass> classes, String classId, List<ColumnElement> columnsNeedLogging) {
        StringBuilder res = new StringBuilder();
        String sectionInsert = getSectionInsert(classes, classId, columnsNeedLogging);

        res.append(getDDLTrigger(classId, !Strings.isNullOrEmpty(sectionInsert)));

        return res.toString();
    }

    /**
     * Sections are joined in insert, delete, update/delete order. getSectionDelete reads the first
     * element, so an empty list throws IndexOutOfBoundsException.
     */
    public static String generateDDLTriggerFunction(Map<String, HibernateClass> classes, String classId,
                                                    List<ColumnElement> columnsNeedLogging) {
        StringBuilder res = new StringBuilder();
        String sectionInsert = getSectionInsert(classes, classId, columnsNeedLogging);
        String sectionDelete = getSectionDelete(classes, classId, columnsNeedLogging);
        String sectionUpdateDelete = getSectionUpdateDelete(classes, classId, columnsNeedLogging);

        String bodyTriggerFunc = sectionInsert + sectionDelete + sectionUpdateDelete;
        res.append(getDDLTriggerFunc(classId, bodyTriggerFunc));

        return res.toString();
    }

    protected static String getDDLTrigger(String classid, boolean needAddEventInsert) {
        String eventInsert = needAddEventInsert ? " insert or " : "";
        return String.format(CREATE_LOGGING_TRIGGER, classid, eventInsert, classid, classid.toLowerCase());
    }

    protected static String getDDLTriggerFunc(String classid, String bodyTriggerFunc) {
        return String.format(CREATE_TRIGGER_FUN, classid.toLowerCase(), classid, bodyTriggerFunc);
    }

    /**
     * Emits one guarded block per column, all inside the TG_OP!='INSERT' wrapper, so they run on
     * update and delete. Example: column C_SUM with logging "4" (empty bit clear), base class
     * NUMBER and qual "sum" gives the non-empty test, then qual:='SUM', base_id:='NUMBER',
     * value:=to_char(old.C_SUM), then the logvals call.
     */
    protected static String getSectionUpdateDelete(Map<String, HibernateClass> classes, String classId, List<ColumnElement> columnsNeedLogging) {
        StringBuilder updateColumns = new StringBuilder();
        for (ColumnElement elem : columnsNeedLogging) {
            String columnName = elem.getColumn();
            String columnBaseClassID = getBaseClassID(elem);
            String qual = elem.getQual();

            int intLoggingValue = parseUnsignedInt(elem.getLogging());

            //обработка pquel при пустом значении
            String ifColumn = "";
            String initVarIfColumn = "";
            if ((intLoggingValue & ATTR_LOGGING_EMPTY) == ATTR_LOGGING_EMPTY) {
                ifColumn = String.format(IF_FOR_EMPTY_VALUE, columnName, columnName, columnName, columnName);
            } else {
                ifColumn = String.format(IF_FOR_NOT_EMPTY_VALUE, columnName, columnName, columnName);
            }
            // Replacing each double tab pushes the lookup block one level deeper so it nests
            // inside the column's if. It goes before SECTION_INIT_VAR because a resolved reference
            // value reads val_id and val_.
            initVarIfColumn = getSelectDefColumnValue(classId, elem, classes).replace("\t\t", "\t\t\t")
                    + String.format(SECTION_INIT_VAR, qual.toUpperCase(), columnBaseClassID,
                    getValue(classes, classId, "old", elem));

            updateColumns.append(ifColumn)
                    .append(initVarIfColumn)
                    .append("\t\t\t" + SECTION_CALL_FUNC_LOGVALS)
                    .append("\t\tend if; \r\n");
        }

        return String.format(SECTION_UPDATE_DELETE, updateColumns.toString());
    }

    // the logging flags are read from the last hex digit
    protected static int parseUnsignedInt(String loggingValue) {
        // Example: "1C" gives "C" = 12, which sets both the empty (8) and new (4) bits. An empty
        // string makes substring throw. A non-hex last character makes Integer.parseUnsignedInt
        // throw NumberFormatException.
        return Integer.parseUnsignedInt(loggingValue.substring(loggingValue.length() - 1), 16);
    }

    protected static String getBaseClassID(ColumnElement propertyElement) {
        String baseClassID = propertyElement.getBaseClassId();
        String selfClassID = propertyElement.getSelfClassId();
        // A DATE column whose own class id starts with TIMESTAMP is treated as TIMESTAMP, so
        // getValue keeps microseconds.
        if (baseClassID.equals("DATE") && selfClassID.startsWith(TIMESTAMP)) {
            return TIMESTAMP;
        } else {
            return baseClassID;
        }
    }

    protected static String getSectionInsert(Map<String, HibernateClass> classes, String classId, List<ColumnElement> columnsNeedLogging) {
        if (isNeedAddSectionInsert(columnsNeedLogging)) {
            // The logged value comes from the first column in the list, whichever column carried
            // the new flag.
            return String.format(SECTION_INSERT,
                    getValue(classes, classId, "new", columnsNeedLogging.get(0)));
        }
        return "";
    }

    private static boolean isNeedAddSectionInsert(List<ColumnElement> columnsNeedLogging) {
        return columnsNeedLogging.stream().anyMatch(LoggingTriggersGenerator::isLoggingNew);
    }

    protected static boolean isLoggingNew(ColumnElement elem) {
        int intLoggingValue = parseUnsignedInt(elem.getLogging());
        return (intLoggingValue & ATTR_LOGGING_NEW) == ATTR_LOGGING_NEW;
    }

    protected static String getSectionDelete(Map<String, HibernateClass> classes, String classId, List<ColumnElement> columnsNeedLogging) {
        // Only the first column is used: its reference lookup, if any, and its old value become
        // the logged value of the deleted object.
        return String.format(SECTION_DELETE,
                getSelectDefColumnValue(classId, columnsNeedLogging.get(0), classes),
                getValue(classes, classId, "old", columnsNeedLogging.get(0)));
    }

    private static void setDefaultColumn(ColumnElement propertyElement, Map<String, HibernateClass> classes) {
        // Fills in the default reference column once and stores it on the element, so later calls
        // for the same column reuse it; non-reference columns are left as they are. The referenced
        // class is looked up under "Z#" plus the target class id.
        if (propertyElement.getDefaultRefColumn() == null && REFERENCE.equals(propertyElement.getBaseClassId())) {
            HibernateClass refHibernateClass = classes.get("Z#" + propertyElement.getTargetClassId());
            propertyElement.setDefaultRefColumn(new DefaultColumnInfo(propertyElement.getTargetClassId(), refHibernateClass));
        }
    }

    private static String getDefValue(Map<String, HibernateClass> classes, String classId, ColumnElement propertyElement) {
        // A reference is resolved only when it points to another class and not to OBJECT.
        boolean isResolveRef = !classId.equals(propertyElement.getTargetClassId()) && !"OBJECT".equals(propertyElement.getTargetClassId());

        setDefaultColumn(propertyElement, classes);
        DefaultColumnInfo defaultColumn = propertyElement.getDefaultRefColumn();
        if (checkRefColumn(defaultColumn, classId) && isResolveRef) {
            // The key.TARGET.display form depends on val_id and val_ having been set by the
            // SELECT_DEF_VALUE block, which is emitted under the same conditions.
            return "val_id||'." + propertyElement.getTargetClassId() + ".'||val_";
        }
        return DefaultColumnInfo.attrValsFieldName(propertyElement, "old." + propertyElement.getColumn(), isResolveRef, null);
    }

    private static String getSelectDefColumnValue(String classId, ColumnElement propertyElement, Map<String, HibernateClass> classes) {
        String sGetDefValue = "";
        if (REFERENCE.equals(propertyElement.getBaseClassId())) {
            setDefaultColumn(propertyElement, classes);
            DefaultColumnInfo defaultColumn = propertyElement.getDefaultRefColumn();
            boolean isResolveRef = !classId.equals(propertyElement.getTargetClassId()) && !"OBJECT".equals(propertyElement.getTargetClassId());
            if (checkRefColumn(defaultColumn, classId) && isResolveRef) {
                // The lookup reads from the table of the class that owns the default column,
                // matching id = old.<column>.
                String target = defaultColumn.getColumn().getInfoForDeploy().getHibernateClass().getTable();

                return String.format(SELECT_DEF_VALUE, propertyElement.getColumn(), propertyElement.getColumn(), defaultColumn.getColumn().getColumn(), target, "old." + propertyElement.getColumn());
            }
        }
        return sGetDefValue;
    }


    private static boolean checkRefColumn(DefaultColumnInfo defaultColumn, String classId) {
        // Returns false for a missing default column. It also rejects a default column that
        // belongs to the class being logged.
        return defaultColumn != null && defaultColumn.getColumn() != null && !classId.equals(defaultColumn.getClassId());
    }

    private static String getValue(Map<String, HibernateClass> classes, String classId, String prefColumn, ColumnElement propertyElement) {
        String baseClassID = getBaseClassID(propertyElement);
        String column = prefColumn + "." + propertyElement.getColumn();
        String value = "";
        // Example with prefix old and column C_D: DATE gives to_char(old.C_D, 'YYYY-MM-DD
        // HH24:MI:SS'), TIMESTAMP adds .US for microseconds, and any other base class uses old.C_D
        // unchanged.
        switch (baseClassID) {
            case "NUMBER":
                value = String.format(TO_CHAR, column);
                break;
            case REFERENCE:
                // New references are logged as the raw key text, while old ones may be resolved to
                // a display value through getDefValue.
                value = "new".equals(prefColumn) ? String.format(TO_CHAR, column) : getDefValue(classes, classId, propertyElement);
                break;
            case "DATE":
                value = String.format(TO_CHAR, column + ", 'YYYY-MM-DD HH24:MI:SS'");
                break;
            case TIMESTAMP:
                value = String.format(TO_CHAR, column + ", 'YYYY-MM-DD HH24:MI:SS.US'");
                break;
            default:
                value = column;
                break;
        }
        return value;
    }

    /**
     * The trigger is dropped before its function, since PostgreSQL refuses to drop a function that
     * a trigger still depends on without CASCADE. IF EXISTS makes repeating the drop harmless. The
     * function name is unquoted, so it matches the lower-cased name used at creation.
     */
    public static String createTriggerDrop(String classId){
        return String.format(DROP_LOGGING_TRIGGER, classId, classId) +
                String.format(DROP_LOGGING_TRIGGER_FUN, classId);
    }

    private static final String DROP_LOGGING_TRIGGER_FUN = "drop function IF EXISTS log_valsh_%s() ;\r\n";
    private static final String DROP_LOGGING_TRIGGER = "drop trigger IF EXISTS \"LOG_Z#%s\" on \"Z#%s\" ;\r\n";
}
