(function () {
    var seq = 0;
    var callbacks = {};
    window.CalledorJsBridge = {
        invoke: function (url, argv, callback) {
            var id = String(++seq);
            callbacks[id] = callback;
            var msg = '#CROSS_API_V587#' + JSON.stringify({url: url, argv: argv || {}, callback: id});
            if (window.xysReactNative) {
                window.xysReactNative.invoke(msg);
            } else {
                window.confirm(msg);
            }
        },
        __invokeCallback: function (id, result, isAsync) {
            var cb = callbacks[id];
            if (isAsync !== 1) {
                delete callbacks[id];
            }
            if (typeof cb === 'function') {
                cb(result);
            }
        }
    };
})();
