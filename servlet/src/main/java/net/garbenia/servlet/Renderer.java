/*
 * Turns the element tree into one HTML page, with the page's parts written in a fixed order:
 * doctype, element markup, an optional host data script, then an optional script bundle. A
 * TreeWalker visits every node depth-first and reports each one as ENTER and EXIT. Tag nodes print
 * their opening tag on ENTER and their closing tag on EXIT. Text nodes print on ENTER only. The
 * walker is one field reused by every call: render initialises it from the root and resets it at
 * the end.
 */
package net.garbenia.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import net.garbenia.arbor.TreeWalker;
import net.garbenia.servlet.htmlspec.HtmlElement;

import org.jspecify.annotations.Nullable;

/**
 * Write the internal jade DOM representation of the page into html.
 */
final class Renderer {
    /**
     * Shared by every render call. It is initialised from the root at the start and reset at the
     * end, so it holds no tree between calls.
     */
    private final TreeWalker<ElementNode> walker = new TreeWalker<>(ElementTreeAccess.INSTANCE);

    /**
     * Writes the whole page through the given writer and flushes it. The event stream path and the
     * bundle path each control one trailing script, and null leaves that script out.
     */
    void render(
            RootElementNode root,
            UUID windowId,
            @Nullable String eventStreamPath,
            String pagePath,
            String asyncNavigatePath,
            String asyncActionPath,
            @Nullable String jsBundlePath,
            String route,
            PrintWriter writer
    ) throws IOException {
        writer.write("<!DOCTYPE html>");

        walker.init(root);
        while (walker.next()) {
            final var node = walker.getNode();
            // The visit type tells which side of a node is being passed. Tags need both sides,
            // text needs only ENTER, and structural nodes need neither.
            switch (node) {
                case TagElementNode tagNode -> {
                    switch (walker.getVisitType()) {
                        case ENTER -> {
                            writer.print("<");
                            writer.print(tagNode.element.getHtmlElement().name().toLowerCase(Locale.ROOT));
                            // System attributes are written before the element's own attributes.
                            // That puts data-jade-id first in every opening tag.
                            renderSystemAttributes(writer, tagNode, pagePath);
                            for (var attr : tagNode.element.getAttrs().entrySet()) {
                                writer.print(" ");
                                writer.print(attr.getKey());
                                // A null value prints the name alone, as a bare attribute such as
                                // disabled. Any other value goes through String.valueOf and then
                                // escapeAttribute, so a value of 3 prints as ="3".
                                if (attr.getValue() != null) {
                                    writer.print("=");
                                    writer.print("\"");
                                    writer.print(escapeAttribute(String.valueOf(attr.getValue())));
                                    writer.print("\"");
                                }
                            }
                            writer.print(">");
                        }
                        case EXIT -> {
                            // Void elements get no closing tag, so a void element never receives
                            // the hidden form inputs either.
                            if (!tagNode.element.getHtmlElement().isVoid()) {
                                // The hidden inputs go just before </form>, inside the form, so
                                // the browser submits them with the form's own fields.
                                if (tagNode.element.getHtmlElement() == HtmlElement.FORM) {
                                    renderSystemFormChildren(
                                            writer,
                                            tagNode,
                                            windowId
                                    );
                                }

                                writer.print("</");
                                writer.print(tagNode.element.getHtmlElement().name().toLowerCase(Locale.ROOT));
                                writer.print(">");
                            }
                        }
                    }
                }
                case TextElementNode textNode -> {
                    if (walker.getVisitType() == TreeWalker.VisitType.ENTER) {
                        renderText(
                                writer,
                                textNode
                        );
                    }
                }
                // Component, fragment, key and root nodes give no markup of their own. Only tag
                // and text nodes print anything.
                case ComponentElementNode _,
                     FragmentElementNode _,
                     KeyElementNode _,
                     RootElementNode _ -> {}
            }
        }

        if (eventStreamPath != null) {
            renderHostDataScript(writer, windowId, eventStreamPath, pagePath, asyncNavigatePath, asyncActionPath, route);
        }
        if (jsBundlePath != null) {
            renderProgressiveEnhancementScript(writer, jsBundlePath);
        }

        // The walker is reset only after the scripts are written. If the loop or a script throws,
        // this line is skipped.
        walker.reset();

        writer.flush();
    }

    /**
     * The id always comes first. An attached action adds method="POST" and a marker attribute. An
     * attached route adds an href built from the page path: pagePath "/app" with route "home"
     * gives href="/app/home".
     */
    private void renderSystemAttributes(PrintWriter writer, TagElementNode tagNode, String pagePath) {
        writer.print(" data-jade-id=\"" + tagNode.id + "\"");
        if (tagNode.isActionAttached) {
            writer.print(" method=\"POST\"");
            writer.print(" data-jade-javaaction");
        }
        if (tagNode.attachedRoute != null) {
            writer.print(" data-jade-unenhanced-link");
            writer.print(" href=\"");
            writer.print(escapeAttribute(pagePath + "/" + tagNode.attachedRoute));
            writer.print("\"");
        }

        // The bare text id is written only when the tag is a text container and its child is a
        // text node. That is the same case in which renderText leaves out the comment markers, so
        // the text can still be found by this id.
        if (!tagNode.element.getHtmlElement().isTextContainer()) return;
        if (!(tagNode.child instanceof TextElementNode child)) return;


        writer.print(" data-jade-bare-text-id=\"");
        writer.print(child.id);
        writer.println("\"");
    }

    /**
     * Replaces the five characters that could close a quoted value or start markup. For example,
     * a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing unless the form has a JAction modifier. Otherwise it writes two hidden inputs
     * carrying this form's node id and the window id.
     */
    private void renderSystemFormChildren(
            PrintWriter writer,
            TagElementNode tagNode,
            UUID windowId
    ) {
        JActionHtmlModifier jActionModifier = tagNode.element.getJActionModifier();
        if (jActionModifier == null) return;

        writer.print("<input type=\"hidden\" name=\"");
        writer.print(JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM);
        writer.print("\" value=\"");
        writer.print(tagNode.id);
        writer.print("\">");
        writer.println();

        writer.print("<input type=\"hidden\" name=\"");
        writer.print(JadeFormParams.WINDOW_ID_PARAM);
        writer.print("\" value=\"");
        writer.print(windowId);
        writer.print("\">");
        writer.println();
    }

    /**
     * Text whose DOM parent is a text-container tag is written bare. All other text is wrapped in
     * start and end comments naming its id: id 7 gives <!--jade-text-start jade-id=7-->, then the
     * escaped text, then the matching end comment.
     */
    private void renderText(PrintWriter writer, TextElementNode textElementNode) {
        boolean bare = textElementNode.domParent instanceof TagElementNode tag
                && tag.element.getHtmlElement().isTextContainer();

        if (!bare) {
            writer.print("<!--jade-text-start jade-id=" + textElementNode.id + "-->");
        }
        writer.print(StringExt.escapeHtml(textElementNode.element.value));
        if (!bare) {
            writer.print("<!--jade-text-end jade-id=" + textElementNode.id + "-->");
        }
    }

    /**
     * Used as the script element id, which gives
     * "net.garbenia.servlet.Renderer.HOST_DATA_SCRIPT_TAG".
     */
    private static final String HOST_DATA_SCRIPT_TAG = Renderer.class.getCanonicalName() + ".HOST_DATA_SCRIPT_TAG";
    /**
     * Writes an external script element that only loads the bundle at the given path. It has no
     * inline content.
     */
    private void renderProgressiveEnhancementScript(PrintWriter writer, String jsBundlePath) {
        writer.print("<script type=\"application/javascript\"");
        writer.print(" src=\"");
        writer.print(jsBundlePath);
        writer.print("\"");

        writer.print(">");

        writer.print("</script>");
    }

    /**
     * Packs the window and path settings into a Properties XML document encoded as UTF-8, then
     * Base64-encodes it. The result goes inside a script whose type is not JavaScript, so the
     * browser holds it as data and does not run it.
     */
    private void renderHostDataScript(
            PrintWriter writer,
            UUID windowId,
            String eventStreamPath,
            String pagePath,
            String asyncNavigatePath,
            String asyncActionPath,
            String route
    ) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("windowId", windowId.toString());
        properties.setProperty("asyncNavigatePath", asyncNavigatePath);
        properties.setProperty("asyncActionPath", asyncActionPath);
        // The window id is appended with no separator. For example, "/events/" gives "/events/"
        // followed by the UUID text.
        properties.setProperty("eventStreamPath", eventStreamPath + windowId);
        properties.setProperty("path", pagePath);
        properties.setProperty("route", route);
        ByteArrayOutputStream propertiesByteOut = new ByteArrayOutputStream();
        properties.storeToXML(
                propertiesByteOut,
                "",
                StandardCharsets.UTF_8
        );
        // Base64 output uses only letters, digits, +, / and =, so the XML cannot end the script
        // element early.
        String encoded = Base64.getEncoder().encodeToString(propertiesByteOut.toByteArray());

        writer.print("<script");
        writer.print(" type=\"jade-host-data\"");
        writer.print(" id=\"" + HOST_DATA_SCRIPT_TAG + "\"");
        writer.write(">");
        writer.write(encoded);
        writer.print("</script>");
    }
}
