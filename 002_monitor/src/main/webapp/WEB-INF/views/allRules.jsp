<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<%-- the loaded rule packages and their rules (getAllRuleClusterInfo.json) --%>
<html>
<head><meta charset="UTF-8"><title>规则列表</title></head>
<body>
<h1>规则列表</h1>
<table border="1" id="rules"><tr><th>clusterId</th><th>ruleId</th><th>version</th><th>createTime</th><th>name</th><th>desc</th><th>valid</th></tr></table>
<script>
    fetch('getAllRuleClusterInfo.json', {method: 'POST', headers: {'Content-Type': 'application/json', token: new URLSearchParams(location.search).get('token') || ''}, body: '{}'})
        .then(function (response) { return response.json(); })
        .then(function (response) {
            var table = document.getElementById('rules');
            (response.data || []).forEach(function (rule) {
                var row = table.insertRow();
                [rule.clusterId, rule.ruleId, rule.version, rule.createTime, rule.name, rule.desc, rule.valid]
                    .forEach(function (text) { row.insertCell().textContent = text; });
            });
        });
</script>
</body>
</html>
