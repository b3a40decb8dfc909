<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<%-- 消息推送: connect as a user to imserver/{userId} (WebSocketServer), show what arrives, send a message to another user --%>
<html>
<head><meta charset="UTF-8"><title>消息推送</title></head>
<body>
<h1>消息推送</h1>
<p>userId <input id="userId"> <button onclick="connect()">连接</button></p>
<p>toUserId <input id="toUserId"> message <input id="message"> <button onclick="send()">发送</button></p>
<pre id="received"></pre>
<script>
    var socket;

    function connect() {
        var token = new URLSearchParams(location.search).get('token') || '';
        socket = new WebSocket(location.protocol.replace('http', 'ws') + '//' + location.host + '${pageContext.request.contextPath}/imserver/'
            + encodeURIComponent(document.getElementById('userId').value) + '?token=' + encodeURIComponent(token));
        socket.onmessage = function (event) { document.getElementById('received').textContent += event.data + '\n'; };
        socket.onclose = function () { document.getElementById('received').textContent += '(closed)\n'; };
    }

    function send() {
        socket.send(JSON.stringify({toUserId: document.getElementById('toUserId').value, message: document.getElementById('message').value}));
    }
</script>
</body>
</html>
