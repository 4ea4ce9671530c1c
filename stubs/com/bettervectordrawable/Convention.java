/*
 * Stand-in for the better-vector-drawable library, which no registry serves: only the members the
 * app calls, written from its callers.
 */
package com.bettervectordrawable;

public enum Convention {
    RESOURCE_NAME_HAS_VECTOR_SUFFIX
}
