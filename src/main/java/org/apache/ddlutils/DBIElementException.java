package org.apache.ddlutils;

/**
 * Ошибка по элементу модели; name - имя элемента (таблицы, оператора), "" когда его нет.
 */
public class DBIElementException extends Exception {

    private final String name;

    public DBIElementException(String message, String name) {
        super(message);
        this.name = name;
    }

    /**
     * A "%s" in the message is replaced with the cause's message.
     */
    public DBIElementException(String message, Throwable cause) {
        super(message.contains("%s") ? String.format(message, cause.getMessage()) : message, cause);
        this.name = "";
    }

    public String getName() {
        return name;
    }
}
