/*
 * Plain FileProvider subclass that adds no behaviour of its own.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
