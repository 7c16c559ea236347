/*
 * Stand-in for Bukkit's item materials: only those CaltaTo's shop menu shows.
 */
package org.bukkit;

public enum Material { APPLE, ARROW, BARRIER, BOOK, DIAMOND, EMERALD, GOLDEN_HELMET, PAPER }
