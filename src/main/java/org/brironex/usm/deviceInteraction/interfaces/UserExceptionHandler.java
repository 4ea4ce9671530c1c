package org.brironex.usm.deviceInteraction.interfaces;

import org.brironex.usm.exceptions.ProtocolException;

/**
 * Обработчик исключений
 */
public interface UserExceptionHandler {
    /**
     * Действие при обработке исключения (повторная попытка, продолжение и т.п.)
     */
    void onException() throws ProtocolException;

    /**
     * Действие при результате отличном от ожидаемого
     */
    void onExit() throws ProtocolException;

    /**
     * Сообщение в обработчике исключения
     */
    String getMessage();
}
