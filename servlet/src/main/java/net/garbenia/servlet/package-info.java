@NullMarked
package net.garbenia.servlet;

import org.jspecify.annotations.NullMarked;
