/*
 * Turns changes to the browser's elements into Server-Sent Events messages and writes them to an
 * optional connection. Each event method holds the connection's message lock while it writes, via
 * beginMessage and finishMessage. Inside it writes an "id:" line from the shared counter, an
 * "event:" name, one "data:" line per argument and a blank line that ends the event. Every
 * mutation sets needsCommit, and commit emits one commit event only when something was sent since
 * the last one. While connection is null nothing is written, but event ids are still consumed.
 */
package net.garbenia.servlet;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.garbenia.servlet.htmlspec.HtmlElement;

import org.jspecify.annotations.Nullable;

/// Responsible for declaring changes to the window elements by serialising the events sent by the
/// [DomElementNode] classes. The serialisation follows the Server-Sent Events standard.
final class SSEChannel implements Serializable {
    /**
     * Transient, so it is null after deserialization; while it is null every print and lock step
     * in this class does nothing.
     */
    transient @Nullable SSEConnection connection;
    /**
     * Each event takes its id through getAndIncrement, so ids run 0, 1, 2 and so on, and no two
     * threads get the same one.
     */
    final AtomicLong nextEventId = new AtomicLong(0L);
    /**
     * Starts at -1, a value no event id takes, since ids start at 0.
     */
    final AtomicLong initialRenderCompletedAtId = new AtomicLong(-1L);
    /**
     * Set by every event method except commit and discard, and cleared only by commit; being
     * transient, it reads false after deserialization.
     */
    transient boolean needsCommit = false;

    /**
     * Resolves the DOM parent and previous sibling to ids, with -1 for an absent one, then picks
     * moveElement or moveText by the node's runtime type.
     */
    void move(DomElementNode node) {
        long domParent = node.getDomParent() == null ? -1L : node.getDomParent().getId();
        long prevDomSibling = node.getPrevDomSibling() == null ? -1L : node.getPrevDomSibling().getId();
        // The pattern switch has no default, which the compiler accepts only when these two cases
        // cover every subtype of DomElementNode.
        switch (node) {
            case TagElementNode elementNode -> this.moveElement(elementNode.id, domParent, prevDomSibling);
            case TextElementNode textNode -> this.moveText(textNode.id, domParent, prevDomSibling);
        }
    }

    /**
     * Reads the node's fields directly; a node with no parent or no previous sibling sends -1 in
     * that position.
     */
    void mountElement(TagElementNode node) {
        long domParentId = node.domParent == null ? -1L : node.domParent.getId();
        long prevDomSiblingId = node.prevDomSibling == null ? -1L : node.prevDomSibling.getId();
        this.mountElement(node.element.getHtmlElement(), node.id, domParentId, prevDomSiblingId);
    }

    void mountText(TextElementNode node) {
        // bare is true only when the parent is a tag whose HTML element is a text container; any
        // other parent, including none, gives false.
        boolean bare = node.domParent instanceof TagElementNode parentTag && parentTag.htmlElement.isTextContainer();
        long domParentId = node.domParent == null ? -1L : node.domParent.getId();
        long prevDomSiblingId = node.prevDomSibling == null ? -1L : node.prevDomSibling.getId();
        this.mountText(node.id, domParentId, prevDomSiblingId, bare, node.element.value);
    }

    /**
     * Example output for id 12 under parent 3 with no previous sibling, as event 5: "id: 5",
     * "event: moveElement", "data: 12", "data: 3", "data: -1", then the blank line that ends the
     * event.
     */
    void moveElement(long id, long parentId, long prevSiblingId) {
        this.beginMessage();
        this.printEventId();
        this.println("event: moveElement");
        this.printLongData(id);
        this.printLongData(parentId);
        this.printLongData(prevSiblingId);
        this.println();
        this.finishMessage();
        // Marks that the next commit call must emit a commit event.
        this.needsCommit = true;
    }

    void moveText(long id, long parentId, long prevSiblingId) {
        this.beginMessage();
        this.printEventId();
        this.println("event: moveText");
        this.printLongData(id);
        this.printLongData(parentId);
        this.printLongData(prevSiblingId);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    /**
     * Sends only the target id; like the other single-id events, its body is one data line.
     */
    void reset(long id) {
        this.beginMessage();
        this.printEventId();
        this.println("event: reset");
        this.printLongData(id);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void mountElement(
            HtmlElement element,
            long id,
            long parentId,
            long prevSiblingId
    ) {
        this.beginMessage();
        this.printEventId();
        this.println("event: mountElement");
        // Lower-casing with Locale.ROOT keeps the tag name independent of the server's default
        // locale. The name is then Base64-encoded like every other string.
        this.printBase64StringData(element.name().toLowerCase(Locale.ROOT));
        this.printLongData(id);
        this.printLongData(parentId);
        this.printLongData(prevSiblingId);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void unmountElement(long id) {
        this.beginMessage();
        this.printEventId();
        this.println("event: unmountElement");
        this.printLongData(id);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void setAttribute(
            long id,
            String attr,
            @Nullable String value
    ) {
        this.beginMessage();
        this.printEventId();
        this.println("event: setAttribute");
        this.printLongData(id);
        this.printBase64StringData(attr);
        // The presence flag comes before the value. A null value sends false and omits the value
        // line, so the client can tell a null from an empty string.
        this.printBooleanData(value != null);
        if (value != null) {
            this.printBase64StringData(value);
        }
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void removeAttribute(long id, String attr) {
        this.beginMessage();
        this.printEventId();
        this.println("event: removeAttribute");
        this.printLongData(id);
        this.printBase64StringData(attr);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    /**
     * Data order is id, parent, previous sibling, the bare flag, then the text.
     */
    void mountText(
            long id,
            long parentId,
            long prevSiblingId,
            boolean bare,
            String text
    ) {
        this.beginMessage();
        this.printEventId();
        this.println("event: mountText");
        this.printLongData(id);
        this.printLongData(parentId);
        this.printLongData(prevSiblingId);
        this.printBooleanData(bare);
        this.printBase64StringData(text);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void unmountText(long id) {
        this.beginMessage();
        this.printEventId();
        this.println("event: unmountText");
        this.printLongData(id);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void attachAction(long id) {
        this.beginMessage();
        this.printEventId();
        this.println("event: attachAction");
        this.printLongData(id);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void detachAction(long id) {
        this.beginMessage();
        this.printEventId();
        this.println("event: detachAction");
        this.printLongData(id);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void attachRoute(long id, String route) {
        this.beginMessage();
        this.printEventId();
        this.println("event: attachRoute");
        this.printLongData(id);
        this.printBase64StringData(route);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void detachRoute(long id) {
        this.beginMessage();
        this.printEventId();
        this.println("event: detachRoute");
        this.printLongData(id);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void replaceAll(String html) {
        this.beginMessage();
        this.printEventId();
        this.println("event: replaceAll");
        this.printBase64StringData(html);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void pushPage(String route) {
        this.beginMessage();
        this.printEventId();
        this.println("event: pushPage");
        this.printBase64StringData(route);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    void replaceRoute(String route) {
        this.beginMessage();
        this.printEventId();
        this.println("event: replaceRoute");
        this.printBase64StringData(route);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    /**
     * Floats are written with String.valueOf; for example, 10f is sent as "data: 10.0".
     */
    void scrollTo(float x, float y) {
        this.beginMessage();
        this.printEventId();
        this.println("event: scrollTo");
        this.printFloatData(x);
        this.printFloatData(y);
        this.println();
        this.finishMessage();
        this.needsCommit = true;
    }

    /**
     * Calling commit twice without a mutation in between emits only one commit event. Its single
     * data line carries the constant 1.
     */
    void commit() {
        if (this.needsCommit) {
            this.beginMessage();
            this.printEventId();
            this.println("event: commit");
            this.printLongData(1L); // dummy
            this.println();
            this.finishMessage();
            this.needsCommit = false;
        }
    }

    /**
     * Unlike commit, discard always emits and leaves needsCommit unchanged. Mutations sent before
     * a discard still make the next commit emit.
     */
    void discard() {
        this.beginMessage();
        this.printEventId();
        this.println("event: discard");
        this.printLongData(1L); // dummy
        this.println();
        this.finishMessage();
    }

    /**
     * Base64 of the UTF-8 bytes puts any text on one data line, even with newlines in it; for
     * example, "a\nb" is sent as "data: YQpi".
     */
    private void printBase64StringData(String str) {
        byte[] raw = str.getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.getEncoder().encodeToString(raw);
        this.print("data: ");
        this.println(encoded);
    }

    private void printLongData(long l) {
        this.print("data: ");
        this.println(l);
    }

    private void printFloatData(float f) {
        this.print("data: ");
        this.println(String.valueOf(f));
    }

    private void printBooleanData(boolean bool) {
        this.print("data: ");
        this.println(bool);
    }

    /**
     * The id is taken even when no connection is attached, so ids skipped while disconnected are
     * not reused.
     */
    private void printEventId() {
        long id = this.nextEventId.getAndIncrement();
        this.print("id: ");
        this.print(id);
        this.println();
    }

    /**
     * Takes the connection's print lock, and finishMessage releases it, so lines of one event
     * never interleave with another thread's event or a ping.
     */
    private void beginMessage() {
        if (this.connection != null) {
            this.connection.beginMessage();
        }
    }

    private void finishMessage() {
        if (this.connection != null) {
            this.connection.finishMessage();
        }
    }

    // Unchecked
    private void print(String str) {
        // Each print helper silently skips the write when no connection is attached.
        if (this.connection != null) {
            this.connection.print(str);
        }
    }

    // Unchecked
    private void println(String str) {
        if (this.connection != null) {
            this.connection.println(str);
        }
    }

    // Unchecked
    private void println() {
        if (this.connection != null) {
            this.connection.println();
        }
    }

    // Unchecked
    private void println(boolean b) {
        if (this.connection != null) {
            this.connection.println(b);
        }
    }

    // Unchecked
    private void println(long l) {
        if (this.connection != null) {
            this.connection.println(l);
        }
    }

    // Unchecked
    private void print(long l) {
        if (this.connection != null) {
            this.connection.print(l);
        }
    }
}
