// Helpers for the job viewer's pages.

// GETs url and hands the response text to onText.
function getText(url, onText) {
  var request = new XMLHttpRequest();
  request.onreadystatechange = function () {
    if (request.readyState == 4 && request.status == 200)
      onText(request.responseText);
  };
  request.open("GET", url, true);
  request.send(null);
}

function scrollToBottom(element) {
  if (element)
    element.scrollTop = element.scrollHeight;
}
