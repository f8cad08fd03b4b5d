package org.apache.ddlutils.alteration;

import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.pck.PckObject;

/**
 * Интерфейс для объектов, которые можно фильтровать на основании .PCK файлов
 * c помощью первоначальной версии базы данных и без удаления таблиц и колонок
 */
public interface PckFilterable {

    /**
     * Implementations add each change they keep to resultChanges; a change that is not added is
     * dropped from the result.
     */
    void filter(Database prev, List<ModelChange> changes, Map<String, PckObject> pckObjects, Database databaseWithCreatedTablesAndColumns, List<ModelChange> resultChanges);
}
