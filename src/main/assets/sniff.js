// Runs inside the page that Sniffer opens. It reports media addresses to the app through the
// "Nazzel" bridge: found(url, score) for a candidate, higher scores first, and note(msg) for the
// diagnostics log. It may run twice (document start and page finished), so it installs once.
(function () {
  if (window.__nazzelSniff) { scan(); return; }
  window.__nazzelSniff = true;

  var MEDIA = /\.(mp4|m4a|mp3|webm|mov|m4v|aac|opus)(\?|$)|mime_type=(video|audio)|\/video\/tos\/|\/media-(video|audio)\//i;

  function report(u, score) {
    try {
      if (!u || typeof u !== 'string') return;
      if (u.indexOf('blob:') === 0 || u.indexOf('data:') === 0) return;
      var abs = new URL(u, location.href).href;
      if (abs.indexOf('http') !== 0) return;
      Nazzel.found(abs, score);
    } catch (e) { }
  }

  // Elements: a <video> source scores highest, then <audio>, then any <source>.
  function scan() {
    try {
      var els = document.querySelectorAll('video, audio, source');
      for (var i = 0; i < els.length; i++) {
        var el = els[i];
        var u = el.currentSrc || el.src || el.getAttribute('src');
        var tag = el.tagName.toLowerCase();
        report(u, tag === 'video' ? 10 : tag === 'audio' ? 8 : 6);
      }
      var metas = document.querySelectorAll('meta[property="og:video"], meta[property="og:video:url"], meta[property="og:video:secure_url"]');
      for (var j = 0; j < metas.length; j++) report(metas[j].getAttribute('content'), 7);
    } catch (e) { }
  }

  // Network: fetch and XHR addresses that look like media.
  function watch(u) { if (u && MEDIA.test(String(u))) report(String(u), 5); }
  try {
    var of = window.fetch;
    if (of) window.fetch = function (input) {
      watch(typeof input === 'string' ? input : (input && input.url));
      return of.apply(this, arguments);
    };
  } catch (e) { }
  try {
    var oo = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (m, u) {
      watch(u);
      return oo.apply(this, arguments);
    };
  } catch (e) { }

  // Elements added or changed later.
  try {
    new MutationObserver(scan).observe(document.documentElement || document,
      { childList: true, subtree: true, attributes: true, attributeFilter: ['src'] });
  } catch (e) { }
  document.addEventListener('DOMContentLoaded', scan);
  scan();
  try { Nazzel.note('sniff.js ready'); } catch (e) { }
})();
