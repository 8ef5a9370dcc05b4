package ru.dralevio.client;

/**
 * A checked exception carrying a Code, whose user-facing Russian message is chosen by code in the
 * constructor.
 */
public final class SubscriptionException extends Exception {
    /**
     * Codes cover URL validation, body format, expiry mismatch or lapse, node and transport
     * support, server refusal, network failure and cancellation.
     */
    public enum Code {
        URL, BODY, EXPIRY, EXPIRED, NODE, TRANSPORT, UNAVAILABLE, NETWORK, CANCELLED
    }

    public final Code code;

    public SubscriptionException(Code code) {
        super(message(code));
        this.code = code;
    }

    /**
     * NETWORK has no case of its own and falls to the default, the generic advice to check the
     * connection and retry.
     */
    private static String message(Code code) {
        switch (code) {
            case URL: return "Нужна ссылка https://subscriptions.example/sub/…/ из личного кабинета.";
            case BODY: return "Сервер вернул подписку неподдерживаемого формата.";
            case EXPIRY: return "Сервер не подтвердил срок подписки.";
            case EXPIRED: return "Подписка истекла. Продлите её в личном кабинете.";
            case NODE: return "В подписке есть неподдерживаемый адрес узла.";
            case TRANSPORT: return "Параметры подключения не поддерживаются этой версией.";
            case UNAVAILABLE: return "Подписка недоступна. Проверьте доступ в личном кабинете.";
            case CANCELLED: return "Загрузка отменена.";
            default: return "Не удалось загрузить подписку. Проверьте интернет и повторите.";
        }
    }
}
