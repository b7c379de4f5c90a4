package com.soldanor.javameclient.midp;

/**
 * Identifies a table subscribed through {@link LSClient#subscribeTable(ExtendedTableInfo, ExtendedTableListener)};
 * it is handed back to {@link LSClient#unsubscribeTable(SubscribedTableKey)}.
 */
public class SubscribedTableKey {

    /**
     * The table number sent to the server.
     */
    final int tableNum;

    /**
     * The client's own copy of the table.
     */
    final ExtendedTableInfo info;

    final TableDispatcher dispatcher;

    SubscribedTableKey(int tableNum, ExtendedTableInfo info, TableDispatcher dispatcher) {
        this.tableNum = tableNum;
        this.info = info;
        this.dispatcher = dispatcher;
    }
}
