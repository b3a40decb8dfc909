<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<%-- the scheduled rules of the loaded packages (schedule.json); status -1: in blacklist.conf --%>
<html>
<head><meta charset="UTF-8"><title>规则调度</title></head>
<body>
<h1>规则调度</h1>
<table border="1" id="rules"><tr><th>ruleId</th><th>ruleName</th><th>ruleType</th><th>interval</th><th>cron</th><th>status</th><th>desc</th></tr></table>
<script>
    fetch('schedule.json', {method: 'POST', headers: {'Content-Type': 'application/json', token: new URLSearchParams(location.search).get('token') || ''}, body: '{}'})
        .then(function (response) { return response.json(); })
        .then(function (response) {
            var table = document.getElementById('rules');
            (response.data || []).forEach(function (rule) {
                var row = table.insertRow();
                [rule.ruleId, rule.ruleName, rule.ruleType, rule.interval, rule.cron, rule.status, rule.desc]
                    .forEach(function (text) { row.insertCell().textContent = text === undefined ? '' : text; });
            });
        });
</script>
</body>
</html>
