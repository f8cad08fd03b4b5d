/*
 * Builds the DDL for views named with the vw_c2o_ prefix, from view data kept per table name in a
 * sorted map that callers fill through getDataViewC2O or subclasses through the protected field.
 * init must run first: it empties the map and decides whether stale views get dropped.
 * getViewDdlScripts then emits one create or drop script per map entry. On create it first merges
 * child class data into ancestor entries; on drop it may also query pg_views for prefixed views
 * that no entry covers.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.c2o;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Database;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.IDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiCleanerArchive;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

public class ViewC2ODeployer {

    private static final String VIEW_NAME = "viewname";
    private static final String VIEW_PREFIX = "vw_c2o_";
    /**
     * The owner is bound to schemaname through LIKE, so views are read from the schemas that
     * pattern matches.
     */
    private static final String GET_VIEW_NAMES_FROM_PG =
        "select " + VIEW_NAME + " from pg_catalog.pg_views " +
        "where " + VIEW_NAME + " like '" + VIEW_PREFIX + "%' and schemaname like ?;";

    /**
     * A TreeMap, so scripts come out in key order.
     */
    protected final SortedMap<String, List<ViewC2OData>> dataViewC2O = Maps.newTreeMap();

    private String owner;
    private boolean dropInvalidViws;
    private Map<String, HibernateClass> classes;

    public ViewC2ODeployer(Map<String, HibernateClass> classes) {
        this.classes = classes;
    }

    public Map<String, List<ViewC2OData>> getDataViewC2O() {
        return dataViewC2O;
    }

    public void init(String owner, boolean isPck, IDeployer deployer) {
        dataViewC2O.clear();

        this.owner = owner;
        // Stale views are dropped only for the two archive deployer types, and only when isPck is
        // false.
        this.dropInvalidViws = !isPck &&
            (deployer instanceof DbiDeployerArchive || deployer instanceof DbiCleanerArchive);
    }

    public List<String> getViewDdlScripts(boolean isCreate, Database dbModel, DataSource destDataSource) {
        List<String> result = new ArrayList<>();
        if (isCreate) {
            // Merging happens before generation so that each ancestor's view also covers its
            // descendants' data.
            addCollectionsInChildClasses();
        }
        dataViewC2O.forEach((k, v) -> {
            String ddlViewC2O = isCreate ?
                ViewC2OUtils.generateDDLViewC2O(k, v, dbModel) :
                ViewC2OUtils.generateDropViewC2O(k);

            // Entries whose generated script is empty are left out.
            if (!ddlViewC2O.isEmpty()) {
                result.add(ddlViewC2O);
            }
        });

        // Scripts for stale views are appended after the drops for the known entries.
        if (dropInvalidViws && !isCreate) {
            result.addAll(getDropInvalidViewDdlScripts(destDataSource));
        }

        return result;
    }

    public List<String> getDropInvalidViewDdlScripts(DataSource destDataSource) {
        List<String> result = new ArrayList<>();
        try {
            try (Connection connection = destDataSource.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(GET_VIEW_NAMES_FROM_PG)) {
                preparedStatement.setString(1, owner);

                try(ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        String viewName = resultSet.getString(VIEW_NAME);
                        // For example, viewname vw_c2o_orders gives table name orders.
                        String tableName = viewName.substring(VIEW_PREFIX.length());

                        // An entry keyed either as read or in upper case keeps the view, so a key
                        // ORDERS protects vw_c2o_orders.
                        if (!dataViewC2O.containsKey(tableName) && !dataViewC2O.containsKey(tableName.toUpperCase())) {
                            result.add(ViewC2OUtils.generateDropViewC2O(tableName));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, wrapped in DbiRuntimeException.
            throw new DbiRuntimeException(e);
        }

        return result;
    }

    //adds the view data of each class to the views of its ancestor classes
    //that already have view data of their own
    private void addCollectionsInChildClasses() {
        Map<String, List<ViewC2OData>> dataViewC2OWithChildAttrs = Maps.newHashMap();
        for (Map.Entry<String, List<ViewC2OData>> dataEntry : dataViewC2O.entrySet()) {
            String key = dataEntry.getKey();
            List<ViewC2OData> data = Lists.newArrayList(dataEntry.getValue());
            if (data.isEmpty()) {
                continue;
            }

            // Classes are looked up under the key with a Z# prefix; if there is no such class, the
            // entry adds nothing to any ancestor.
            HibernateClass hibernateClass = classes.get("Z#" + key);
            HibernateClass parentHibernateClass = hibernateClass == null ? null : hibernateClass.getParentClass();
            while (parentHibernateClass != null) {
                // Parent data is read from the unmerged map, so with A over B over C, each holding
                // data, A ends with A+B+C and B with B+C.
                List<ViewC2OData> parentData = dataViewC2O.get(parentHibernateClass.getClassId());

                if (parentData != null && !parentData.isEmpty()) {
                    List<ViewC2OData> parentDataWithChildAttrs = dataViewC2OWithChildAttrs
                        .computeIfAbsent(parentHibernateClass.getClassId(), k -> Lists.newArrayList(parentData));
                    parentDataWithChildAttrs.addAll(data);
                }

                parentHibernateClass = parentHibernateClass.getParentClass();
            }
        }

        // Merged lists replace the ancestors' entries only after the loop, so iteration never sees
        // a partly merged entry.
        dataViewC2O.putAll(dataViewC2OWithChildAttrs);
    }
}
