package com.welbera.listener;

/**
 * Listener of a sale run through run_command.
 */
public interface SaleListener {
}
