package com.google.firebase.l;

/**
 * Marks a component that takes heartbeats; d_2 asks the container for the set of them.
 */
public interface e_2 {
}
