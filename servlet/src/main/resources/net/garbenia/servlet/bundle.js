// The page's client: applies the changes the server pushes over the window's event stream, and
// sends form actions, route clicks and back/forward moves to the server. Without it, forms post
// natively to the page route and links load the page.
(function () {
    "use strict";

    var FORM_PARAMS = "net.garbenia.servlet.JadeFormParams.";
    var NAVIGATE_PARAMS = "net.garbenia.servlet.JadeAsyncNavigateServlet.";
    var ACTION = "data-jade-javaaction";
    var LINK = "data-jade-unenhanced-link";

    var hostDataScript = document.getElementById("net.garbenia.servlet.Renderer.HOST_DATA_SCRIPT_TAG");
    if (!hostDataScript) {
        return;
    }

    // Strings come as base64 of UTF-8.
    function decode(base64) {
        var binary = atob(base64);
        var bytes = new Uint8Array(binary.length);
        for (var i = 0; i < binary.length; i++) {
            bytes[i] = binary.charCodeAt(i);
        }
        return new TextDecoder("utf-8").decode(bytes);
    }

    // The host data is a java.util.Properties XML document.
    var host = {};
    var xml = new DOMParser().parseFromString(decode(hostDataScript.textContent.trim()), "application/xml");
    Array.prototype.forEach.call(xml.getElementsByTagName("entry"), function (entry) {
        host[entry.getAttribute("key")] = entry.textContent;
    });

    // Node ids: elements carry data-jade-id; text sits between start and end comments, or is the
    // bare content of a text container.
    var elements = new Map();
    var texts = new Map();

    function index() {
        elements.clear();
        texts.clear();
        document.querySelectorAll("[data-jade-id]").forEach(function (element) {
            elements.set(Number(element.getAttribute("data-jade-id")), element);
        });
        document.querySelectorAll("[data-jade-bare-text-id]").forEach(function (element) {
            texts.set(Number(element.getAttribute("data-jade-bare-text-id")), { bare: true, parent: element });
        });
        var walker = document.createTreeWalker(document, NodeFilter.SHOW_COMMENT);
        var starts = new Map();
        while (walker.nextNode()) {
            var match = /^jade-text-(start|end) jade-id=(\d+)$/.exec(walker.currentNode.data);
            if (match && match[1] === "start") {
                starts.set(Number(match[2]), walker.currentNode);
            } else if (match) {
                texts.set(Number(match[2]), { start: starts.get(Number(match[2])), end: walker.currentNode });
            }
        }
    }

    // The DOM nodes of a text, from its start comment to its end comment.
    function textNodes(text) {
        var nodes = [text.start];
        for (var node = text.start; node !== text.end; node = node.nextSibling) {
            nodes.push(node.nextSibling);
        }
        return nodes;
    }

    function lastNodeOf(id) {
        var text = texts.get(id);
        return text ? text.end : elements.get(id);
    }

    // A parent of -1 is the document itself; a previous sibling of -1 means the first child.
    function insert(nodes, parentId, prevSiblingId, tag) {
        var parent = parentId !== -1 ? elements.get(parentId) : tag === "html" ? document : document.body;
        var before = prevSiblingId === -1 ? parent.firstChild : lastNodeOf(prevSiblingId).nextSibling;
        nodes.forEach(function (node) {
            parent.insertBefore(node, before);
        });
    }

    function url(route) {
        return host.path + "/" + route;
    }

    function saveScroll() {
        history.replaceState({ route: (history.state || host).route, scrollX: window.scrollX, scrollY: window.scrollY }, "");
    }

    var apply = {
        mountElement: function (data) {
            var element = document.createElement(decode(data[0]));
            element.setAttribute("data-jade-id", data[1]);
            elements.set(Number(data[1]), element);
            insert([element], Number(data[2]), Number(data[3]), element.localName);
        },
        unmountElement: function (data) {
            elements.get(Number(data[0])).remove();
            elements.delete(Number(data[0]));
        },
        moveElement: function (data) {
            insert([elements.get(Number(data[0]))], Number(data[1]), Number(data[2]));
        },
        setAttribute: function (data) {
            elements.get(Number(data[0])).setAttribute(decode(data[1]), data[2] === "true" ? decode(data[3]) : "");
        },
        removeAttribute: function (data) {
            elements.get(Number(data[0])).removeAttribute(decode(data[1]));
        },
        mountText: function (data) {
            var id = Number(data[0]);
            var value = decode(data[4]);
            if (data[3] === "true") {
                var parent = elements.get(Number(data[1]));
                parent.textContent = value;
                texts.set(id, { bare: true, parent: parent });
                return;
            }
            var text = {
                start: document.createComment("jade-text-start jade-id=" + id),
                end: document.createComment("jade-text-end jade-id=" + id)
            };
            texts.set(id, text);
            insert([text.start, document.createTextNode(value), text.end], Number(data[1]), Number(data[2]));
        },
        unmountText: function (data) {
            var text = texts.get(Number(data[0]));
            if (text.bare) {
                text.parent.textContent = "";
            } else {
                textNodes(text).forEach(function (node) {
                    node.remove();
                });
            }
            texts.delete(Number(data[0]));
        },
        moveText: function (data) {
            insert(textNodes(texts.get(Number(data[0]))), Number(data[1]), Number(data[2]));
        },
        attachAction: function (data) {
            elements.get(Number(data[0])).setAttribute(ACTION, "");
        },
        detachAction: function (data) {
            elements.get(Number(data[0])).removeAttribute(ACTION);
        },
        attachRoute: function (data) {
            var element = elements.get(Number(data[0]));
            element.setAttribute(LINK, "");
            element.setAttribute("href", url(decode(data[1])));
        },
        detachRoute: function (data) {
            var element = elements.get(Number(data[0]));
            element.removeAttribute(LINK);
            element.removeAttribute("href");
        },
        reset: function (data) {
            // Sent for every element whose action ran; only a form has fields to reset.
            var element = elements.get(Number(data[0]));
            if (element.localName === "form") {
                element.reset();
            }
        },
        replaceAll: function (data) {
            var page = new DOMParser().parseFromString(decode(data[0]), "text/html");
            document.replaceChild(document.adoptNode(page.documentElement), document.documentElement);
            index();
        },
        pushPage: function (data) {
            saveScroll();
            history.pushState({ route: decode(data[0]), scrollX: 0, scrollY: 0 }, "", url(decode(data[0])));
        },
        replaceRoute: function (data) {
            history.replaceState({ route: decode(data[0]), scrollX: 0, scrollY: 0 }, "", url(decode(data[0])));
        },
        scrollTo: function (data) {
            window.scrollTo(Number(data[0]), Number(data[1]));
        }
    };

    // Changes wait in the queue until commit applies them in order; discard drops them.
    var queue = [];
    var source = new EventSource(host.eventStreamPath);
    Object.keys(apply).forEach(function (name) {
        source.addEventListener(name, function (event) {
            queue.push([name, event.data.split("\n")]);
        });
    });
    source.addEventListener("commit", function () {
        var batch = queue;
        queue = [];
        batch.forEach(function (change) {
            apply[change[0]](change[1]);
        });
    });
    source.addEventListener("discard", function () {
        queue = [];
    });

    function post(path, body) {
        return fetch(path, { method: "POST", body: body, credentials: "same-origin" });
    }

    function act(element, body) {
        body.set(FORM_PARAMS + "WINDOW_ID_PARAM", host.windowId);
        body.set(FORM_PARAMS + "TARGET_ELEMENT_NODE_ID_PARAM", element.getAttribute("data-jade-id"));
        post(host.asyncActionPath, body);
    }

    document.addEventListener("submit", function (event) {
        var form = event.target;
        if (form.hasAttribute(ACTION)) {
            event.preventDefault();
            var body = new URLSearchParams();
            new FormData(form).forEach(function (value, name) {
                body.append(name, value);
            });
            act(form, body);
        }
    });

    document.addEventListener("click", function (event) {
        var target = event.target.closest && event.target.closest("[" + ACTION + "], [" + LINK + "]");
        if (!target || event.defaultPrevented) {
            return;
        }
        if (target.hasAttribute(ACTION)) {
            // A form's action runs on its submit.
            if (target.localName !== "form") {
                event.preventDefault();
                act(target, new URLSearchParams());
            }
        } else if (event.button === 0 && !event.metaKey && !event.ctrlKey && !event.shiftKey && !event.altKey) {
            event.preventDefault();
            var body = new URLSearchParams();
            body.set(NAVIGATE_PARAMS + "WINDOW_ID_PARAM", host.windowId);
            body.set(NAVIGATE_PARAMS + "TARGET_ELEMENT_NODE_ID_PARAM", target.getAttribute("data-jade-id"));
            post(host.asyncNavigatePath, body);
        }
    });

    // Back and forward: the entry's route and scroll position go to the server, which answers
    // with the changes and the scroll.
    window.addEventListener("popstate", function (event) {
        var state = event.state || { route: host.route, scrollX: 0, scrollY: 0 };
        var body = new URLSearchParams();
        body.set(NAVIGATE_PARAMS + "WINDOW_ID_PARAM", host.windowId);
        body.set(NAVIGATE_PARAMS + "ROUTE_PARAM", state.route);
        body.set(NAVIGATE_PARAMS + "OMIT_PAGE_PUSH_EVENT_PARAM", "true");
        body.set(NAVIGATE_PARAMS + "SCROLL_X_PARAM", String(state.scrollX));
        body.set(NAVIGATE_PARAMS + "SCROLL_Y_PARAM", String(state.scrollY));
        post(host.asyncNavigatePath, body);
    });

    var scrollTimer = null;
    window.addEventListener("scroll", function () {
        clearTimeout(scrollTimer);
        scrollTimer = setTimeout(saveScroll, 100);
    });

    history.replaceState({ route: host.route, scrollX: window.scrollX, scrollY: window.scrollY }, "");
    index();
})();
