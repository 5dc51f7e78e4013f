// Runs first on each page while the shield is up: common tracker entry points do nothing.
(function () {
  var noop = function () {};
  window.ga = window.ga || noop;
  window.gtag = window.gtag || noop;
  window.fbq = window.fbq || noop;
  window._gaq = window._gaq || { push: noop };
})();
