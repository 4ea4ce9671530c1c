/*
 * Encodes outgoing requests as slash-separated text framed by percent signs, and decodes replies
 * of the same shape. Each command class extends it and only sets type, transaction, command and
 * data, so the toString here is the request form they all share. fromString checks a reply against
 * the response template token by token. It then reads type, transaction, command and data from
 * fixed positions.
 */
package org.brironex.usm.deviceInteraction;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.exceptions.PacketException;
import org.brironex.usm.exceptions.ProtocolException;

/**
 * Класс пакета протокола
 */
@Data
public class Packet {
    /**
     * Формат запроса: номер типа устройства форматируется тремя символами (с нулями), номер транзакции - двумя (с нулями)
     * Формат ответа: тип, номер, команда и данные выступают как получено
     */
    public static final String TEMPLATE_REQUEST = "%%/Q/%03d/%02d/%s/%s/%%";
    /**
     * Formatted, this becomes "%/R/////%", which splits into seven tokens, of which only positions
     * 0, 1 and 6 are fixed. A reply such as "%/R/005/07/GetType/abc/%" passes, with positions 2 to
     * 5 read as fields, while data holding a slash changes the token count and is rejected.
     */
    public static final String TEMPLATE_RESPONSE = "%%/R/////%%";

    private Device.Type deviceType = Device.Type.ANY;
    private int transaction = 0;
    private String command;
    private String data;

    @Override
    public String toString() {
        // Widths are minimums, so transaction 7 gives "07" but 123 stays "123"; a null command or
        // data becomes an empty field.
        return String.format(TEMPLATE_REQUEST, deviceType.id, transaction,
                StringUtils.trim(command != null ? command : ""), StringUtils.trim(data != null ? data : ""));
    }

    public static Packet fromString(String response) throws ProtocolException {
        Packet packet = new Packet();

        // Массив для парсинга входящего пакета
        String[] template = StringUtils.splitPreserveAllTokens(StringUtils.trim(String.format(TEMPLATE_RESPONSE)), "/");
        String[] msg = StringUtils.splitPreserveAllTokens(StringUtils.trim(response), "/");

        if (template.length != msg.length)
            throw new PacketException(String.format("Неверный формат ответа: %s", response));

        for (int i = 0; i < template.length; i++) {
            if (StringUtils.isNotBlank(template[i]) && !StringUtils.equals(template[i], msg[i]))
                throw new PacketException(String.format("Неверный формат ответа: %s", response));
        }

        try {
            // Inside the try, any parse failure, such as "xx" in the transaction slot, is rethrown
            // as a ProtocolException carrying only the original message.
            packet.deviceType = Device.Type.valueOf(Integer.valueOf(msg[2]));
            packet.transaction = Integer.valueOf(msg[3]);
            packet.command = msg[4];
            packet.data = msg[5];

            return packet;
        } catch (Exception ex) {
            throw new ProtocolException(ex.getMessage());
        }
    }

}
