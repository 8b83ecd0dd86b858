// Refreshes the job viewer's pages in place: the log tail on the log page, the job table elsewhere.
var POLL_MILLISECONDS = 3000;

function startPolling() {
  setInterval(function () {
    var jobId = document.mainForm.jobid.value;
    getText("PhoenixJobViewer?action=ViewLogInner&jobid=" + encodeURIComponent(jobId), function (text) {
      var data = JSON.parse(text);
      var logText = document.getElementById("logtext");
      logText.innerHTML = data.log.html;
      document.getElementById("lastupdated").innerHTML = "Last Updated: " + data.log.dt;
      scrollToBottom(logText);
    });
  }, POLL_MILLISECONDS);
}

function startPollingMain() {
  if (!document.getElementById("mainform"))
    return;
  setInterval(function () {
    getText("PhoenixJobViewer?t=" + Math.random(), function (text) {
      var page = new DOMParser().parseFromString(text, "text/html");
      var table = page.getElementById("mainform");
      if (table)
        document.getElementById("mainform").innerHTML = table.innerHTML;
    });
  }, POLL_MILLISECONDS);
}
