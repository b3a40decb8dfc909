<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<%-- reload all rule packages loaded before (cp/hook/reloadInfo) --%>
<html>
<head><meta charset="UTF-8"><title>重新加载规则</title></head>
<body>
<h1>重新加载规则</h1>
<button onclick="reload()">重新加载</button>
<pre id="result"></pre>
<script>
    function reload() {
        var params = new URLSearchParams(location.search);
        fetch('../../cp/hook/reloadInfo', {method: 'POST', headers: {'Content-Type': 'application/json', token: params.get('token') || ''}, body: JSON.stringify({code: params.get('code')})})
            .then(function (response) { return response.text(); })
            .then(function (text) { document.getElementById('result').textContent = text; });
    }
</script>
</body>
</html>
