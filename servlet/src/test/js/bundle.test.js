// bundle.js in jsdom: a page as Renderer writes it, events fed through a stand-in EventSource,
// and the requests the script sends caught by a stand-in fetch.
const { test } = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const { JSDOM } = require("jsdom");

const BUNDLE = fs.readFileSync(path.join(__dirname, "../../main/resources/net/garbenia/servlet/bundle.js"), "utf8");
const WINDOW = "0b34c83c-c952-48cd-9070-8995cf9fabbb";
const b64 = (text) => Buffer.from(text, "utf8").toString("base64");

function load() {
    const properties = '<?xml version="1.0" encoding="UTF-8"?>\n<!DOCTYPE properties SYSTEM "http://java.sun.com/dtd/properties.dtd">\n<properties>\n'
        + `<entry key="path">/app</entry>\n<entry key="asyncNavigatePath">/app/_jade/navigate</entry>\n`
        + `<entry key="eventStreamPath">/app/_jade/event-stream/${WINDOW}</entry>\n<entry key="route">counter</entry>\n`
        + `<entry key="asyncActionPath">/app/_jade/action</entry>\n<entry key="windowId">${WINDOW}</entry>\n</properties>\n`;
    const html = '<!DOCTYPE html><html data-jade-id="2"><head data-jade-id="3"><title data-jade-id="4" data-jade-bare-text-id="5"\n>Tëst</title></head>'
        + '<body data-jade-id="7"><a data-jade-id="9" data-jade-unenhanced-link href="/app/about"><!--jade-text-start jade-id=10-->About<!--jade-text-end jade-id=10--></a>'
        + '<main data-jade-id="15"><h1 data-jade-id="16"><!--jade-text-start jade-id=17-->Count: 0<!--jade-text-end jade-id=17--></h1>'
        + '<form data-jade-id="18" method="POST" data-jade-javaaction><input data-jade-id="19" name="by" value="2">'
        + '<input type="hidden" name="net.garbenia.servlet.JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM" value="18">\n'
        + `<input type="hidden" name="net.garbenia.servlet.JadeFormParams.WINDOW_ID_PARAM" value="${WINDOW}">\n</form>`
        + '<button data-jade-id="20" data-jade-javaaction>Go</button></main></body></html>'
        + `<script type="jade-host-data" id="net.garbenia.servlet.Renderer.HOST_DATA_SCRIPT_TAG">${b64(properties)}</script>`;
    const dom = new JSDOM(html, { url: "http://localhost/app/counter", runScripts: "outside-only" });
    const window = dom.window;
    const page = { window, document: window.document, requests: [], scrolls: [], source: null };
    window.TextDecoder = TextDecoder;
    window.scrollTo = (x, y) => page.scrolls.push([x, y]);
    window.fetch = (url, init) => {
        page.requests.push({ url, params: Object.fromEntries(new URLSearchParams(init.body.toString())) });
        return Promise.resolve({ status: 200 });
    };
    window.EventSource = class {
        constructor(url) {
            this.url = url;
            this.listeners = {};
            page.source = this;
        }
        addEventListener(name, listener) {
            (this.listeners[name] = this.listeners[name] || []).push(listener);
        }
    };
    page.send = (name, ...data) => page.source.listeners[name].forEach((listener) => listener({ data: data.join("\n") }));
    page.text = (id) => page.document.querySelector(`[data-jade-id="${id}"]`).textContent;
    window.eval(BUNDLE);
    return page;
}

test("the script reads the host data and opens the window's event stream", () => {
    const page = load();
    assert.strictEqual(page.source.url, `/app/_jade/event-stream/${WINDOW}`);
});

test("changes wait for commit, are applied in order, and discard drops them", () => {
    const page = load();
    page.send("mountElement", b64("p"), "30", "15", "16");
    page.send("setAttribute", "30", b64("class"), "true", b64("note"));
    page.send("setAttribute", "30", b64("hidden"), "false");
    page.send("mountText", "31", "30", "-1", "false", b64("Hällo <b>"));
    page.send("unmountText", "17");
    page.send("mountText", "17", "16", "-1", "false", b64("Count: 1"));
    assert.strictEqual(page.document.querySelector('[data-jade-id="30"]'), null);
    page.send("commit", "1");
    const p = page.document.querySelector('[data-jade-id="30"]');
    assert.strictEqual(p.previousSibling.getAttribute("data-jade-id"), "16");
    assert.strictEqual(p.getAttribute("class"), "note");
    assert.strictEqual(p.getAttribute("hidden"), "");
    assert.strictEqual(p.innerHTML, "<!--jade-text-start jade-id=31-->Hällo &lt;b&gt;<!--jade-text-end jade-id=31-->");
    assert.strictEqual(page.text(16), "Count: 1");

    page.send("removeAttribute", "30", b64("class"));
    page.send("unmountElement", "30");
    page.send("discard", "1");
    page.send("commit", "1");
    assert.strictEqual(p.getAttribute("class"), "note");

    page.send("unmountText", "31");
    page.send("unmountElement", "30");
    page.send("commit", "1");
    assert.strictEqual(page.document.querySelector('[data-jade-id="30"]'), null);
});

test("elements and texts move as a whole, to the first place or after a sibling", () => {
    const page = load();
    page.send("moveText", "10", "15", "16");
    page.send("moveElement", "20", "15", "-1");
    page.send("commit", "1");
    const main = page.document.querySelector("main");
    assert.strictEqual(main.firstChild.getAttribute("data-jade-id"), "20");
    assert.strictEqual(main.childNodes[2].data, "jade-text-start jade-id=10");
    assert.strictEqual(main.childNodes[3].data, "About");
    assert.strictEqual(page.text(9), "");
});

test("bare text replaces its container's content", () => {
    const page = load();
    page.send("unmountText", "5");
    page.send("mountText", "8", "4", "-1", "true", b64("Nëw"));
    page.send("commit", "1");
    assert.strictEqual(page.document.title, "Nëw");
});

test("actions, routes, resets and a whole new page", () => {
    const page = load();
    page.send("detachAction", "18");
    page.send("attachAction", "16");
    page.send("detachRoute", "9");
    page.send("attachRoute", "16", b64("about/ü"));
    page.send("commit", "1");
    assert.strictEqual(page.document.forms[0].hasAttribute("data-jade-javaaction"), false);
    assert.strictEqual(page.document.querySelector("a").hasAttribute("href"), false);
    const h1 = page.document.querySelector("h1");
    assert.strictEqual(h1.getAttribute("href"), "/app/about/ü");
    assert.strictEqual(h1.hasAttribute("data-jade-unenhanced-link"), true);

    page.document.querySelector("input").value = "typed";
    page.send("reset", "20");
    page.send("reset", "18");
    page.send("commit", "1");
    assert.strictEqual(page.document.querySelector("input").value, "2");

    page.send("replaceAll", b64('<!DOCTYPE html><html data-jade-id="2"><head data-jade-id="3"></head><body data-jade-id="7"><p data-jade-id="40"><!--jade-text-start jade-id=41-->Fresh<!--jade-text-end jade-id=41--></p></body></html>'));
    page.send("unmountText", "41");
    page.send("mountText", "41", "40", "-1", "false", b64("Again"));
    page.send("commit", "1");
    assert.strictEqual(page.document.body.innerHTML, '<p data-jade-id="40"><!--jade-text-start jade-id=41-->Again<!--jade-text-end jade-id=41--></p>');
});

test("history: pushPage and replaceRoute change the URL, scrollTo scrolls", () => {
    const page = load();
    page.send("pushPage", b64("about"));
    page.send("scrollTo", "0.0", "12.5");
    page.send("commit", "1");
    assert.strictEqual(page.window.location.pathname, "/app/about");
    assert.deepStrictEqual(page.scrolls, [[0, 12.5]]);
    page.send("replaceRoute", b64("counter"));
    page.send("commit", "1");
    assert.strictEqual(page.window.location.pathname, "/app/counter");
    assert.strictEqual(page.window.history.length, 2);
});

test("a form with an action posts its fields asynchronously, with the window and the form's id", () => {
    const page = load();
    const form = page.document.forms[0];
    const event = new page.window.Event("submit", { bubbles: true, cancelable: true });
    form.dispatchEvent(event);
    assert.strictEqual(event.defaultPrevented, true);
    assert.deepStrictEqual(page.requests, [{
        url: "/app/_jade/action",
        params: {
            by: "2",
            "net.garbenia.servlet.JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM": "18",
            "net.garbenia.servlet.JadeFormParams.WINDOW_ID_PARAM": WINDOW
        }
    }]);
});

test("a click on an element with an action posts it; a plain click on a link navigates", () => {
    const page = load();
    const prevented = [];
    page.window.addEventListener("click", (event) => {
        prevented.push(event.defaultPrevented);
        event.preventDefault();
    });
    page.document.querySelector("button").click();
    page.document.querySelector("a").dispatchEvent(new page.window.MouseEvent("click", { bubbles: true, cancelable: true, ctrlKey: true }));
    page.document.querySelector("a").dispatchEvent(new page.window.MouseEvent("click", { bubbles: true, cancelable: true }));
    assert.deepStrictEqual(prevented, [true, false, true]);
    assert.deepStrictEqual(page.requests, [{
        url: "/app/_jade/action",
        params: {
            "net.garbenia.servlet.JadeFormParams.WINDOW_ID_PARAM": WINDOW,
            "net.garbenia.servlet.JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM": "20"
        }
    }, {
        url: "/app/_jade/navigate",
        params: {
            "net.garbenia.servlet.JadeAsyncNavigateServlet.WINDOW_ID_PARAM": WINDOW,
            "net.garbenia.servlet.JadeAsyncNavigateServlet.TARGET_ELEMENT_NODE_ID_PARAM": "9"
        }
    }]);
});

test("back and forward send the entry's route and saved scroll as a navigation without a page push", () => {
    const page = load();
    page.window.history.replaceState({ route: "counter", scrollX: 3, scrollY: 40 }, "");
    page.send("pushPage", b64("about"));
    page.send("commit", "1");
    page.window.dispatchEvent(new page.window.PopStateEvent("popstate", { state: page.window.history.state }));
    page.window.dispatchEvent(new page.window.PopStateEvent("popstate", { state: { route: "counter", scrollX: 3, scrollY: 40 } }));
    assert.deepStrictEqual(page.requests.map((request) => request.params), [{
        "net.garbenia.servlet.JadeAsyncNavigateServlet.WINDOW_ID_PARAM": WINDOW,
        "net.garbenia.servlet.JadeAsyncNavigateServlet.ROUTE_PARAM": "about",
        "net.garbenia.servlet.JadeAsyncNavigateServlet.OMIT_PAGE_PUSH_EVENT_PARAM": "true",
        "net.garbenia.servlet.JadeAsyncNavigateServlet.SCROLL_X_PARAM": "0",
        "net.garbenia.servlet.JadeAsyncNavigateServlet.SCROLL_Y_PARAM": "0"
    }, {
        "net.garbenia.servlet.JadeAsyncNavigateServlet.WINDOW_ID_PARAM": WINDOW,
        "net.garbenia.servlet.JadeAsyncNavigateServlet.ROUTE_PARAM": "counter",
        "net.garbenia.servlet.JadeAsyncNavigateServlet.OMIT_PAGE_PUSH_EVENT_PARAM": "true",
        "net.garbenia.servlet.JadeAsyncNavigateServlet.SCROLL_X_PARAM": "3",
        "net.garbenia.servlet.JadeAsyncNavigateServlet.SCROLL_Y_PARAM": "40"
    }]);
});
