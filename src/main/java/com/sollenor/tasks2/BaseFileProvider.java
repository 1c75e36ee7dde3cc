/*
 * An empty FileProvider subclass that adds no behaviour of its own.
 */
package com.sollenor.tasks2;

import android.support.v4.content.FileProvider;

public class BaseFileProvider
        extends FileProvider {
}
