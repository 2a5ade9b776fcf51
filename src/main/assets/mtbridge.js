// The page side of the bridge: the app hands each change event to the page as a
// 'mtbridgechange' DOM event, and the page sends messages to the app with postMessage.
window.mtbridgeview = {
    fireChangeEvent: function (event) {
        document.dispatchEvent(new CustomEvent('mtbridgechange', {detail: event}));
    },
    postMessage: function (message) {
        window.observe.postMessage(JSON.stringify(message));
    }
};
