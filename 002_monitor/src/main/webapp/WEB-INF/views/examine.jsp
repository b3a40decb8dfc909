<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<%-- 体检: the examine rules in effect (ExamineController.main); examine, repair or roll back the checked ones --%>
<html>
<head><meta charset="UTF-8"><title>体检</title></head>
<body>
<h1>体检</h1>
<table border="1" id="rules"><tr><th></th><th>ruleId</th><th>name</th><th>desc</th></tr></table>
<p>
    <button onclick="run('examine')">体检</button>
    <button onclick="run('repair')">修复</button>
    <button onclick="run('rollback')">回滚</button>
</p>
<pre id="result"></pre>
<script>
    var rules = ${examineRulesJson};
    var table = document.getElementById('rules');
    rules.forEach(function (rule) {
        var row = table.insertRow();
        var box = document.createElement('input');
        box.type = 'checkbox';
        box.value = rule.ruleId;
        row.insertCell().appendChild(box);
        [rule.ruleId, rule.name, rule.desc].forEach(function (text) { row.insertCell().textContent = text; });
    });

    function run(action) {
        var ids = Array.prototype.map.call(document.querySelectorAll('#rules input:checked'), function (box) { return box.value; });
        fetch(action, {method: 'POST', headers: {'Content-Type': 'application/json', token: new URLSearchParams(location.search).get('token') || ''}, body: JSON.stringify({ids: ids})})
            .then(function (response) { return response.text(); })
            .then(function (text) { document.getElementById('result').textContent = text; });
    }
</script>
</body>
</html>
