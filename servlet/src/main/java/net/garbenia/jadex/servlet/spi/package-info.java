@NullMarked
package net.garbenia.jadex.servlet.spi;

import org.jspecify.annotations.NullMarked;
