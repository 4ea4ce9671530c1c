package org.brironex.usm.deviceInteraction;

/**
 * Работа с протоколом МВС
 */
public class Consts {

	// пароль для доступа к сервисным командам
	public static String SUPER_PASSWORD = "SUPER_PASSWORD_PLACEHOLDER";

	// время соединения с устройством
	public static int TIMEOUT_CONNECTION = 7000;

	// время ожидания ответа от устройства
	public static int TIMEOUT_SERVICE_COMMAND = 4000;
	/**
	 * Like the other timeouts, this is in milliseconds. Connection passes these values to
	 * Object.wait.
	 */
	public static int TIMEOUT_ANGLE_MEASUREMENT = 5000;

	// интервал ожидания до следующей команды
	public static int TIMEOUT_SLEEP_3000 = 3000;

	// количество попыток выполнения операции
	public static int SERVICE_ATTEMPTS = 3;

	// максимально допустимая девиация угла между осями (отклонение от 0 и 90)
	public static double ANGLE_AXIS_DELTA = 3;

	// максимально допустимая девиация инклинометра
	public static double INC_ANGLE_VARIATION = 0.5;
	public static double INC_ANGLE_AVG_DELTA_1 = 1;
	public static double INC_ANGLE_AVG_DELTA_2 = 1;

	// максимально допустимая девиация угла закрутки по оси 3
	public static double TWISTING_ANGLE_ZERO_DELTA_1 = 2;
	public static double TWISTING_ANGLE_ZERO_DELTA_2 = 5;

	// Ограничение количества строк в логе
	public static int MAX_LOG_LINES = 500;
}
