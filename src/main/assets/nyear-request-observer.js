// Added at document start by enableRequestActivity: counts the page's fetch and XHR requests in
// flight and announces each change as a "nyear-request-activity" event with that count.
(() => {
  if (window.__nyearRequestActivity) return;
  const state = (window.__nyearRequestActivity = { active: 0 });
  const change = (delta) => {
    state.active = Math.max(0, state.active + delta);
    window.dispatchEvent(new CustomEvent('nyear-request-activity', { detail: state.active }));
  };
  const fetch = window.fetch;
  if (fetch) {
    window.fetch = function (...args) {
      change(1);
      return fetch.apply(this, args).finally(() => change(-1));
    };
  }
  const send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.send = function (...args) {
    change(1);
    this.addEventListener('loadend', () => change(-1), { once: true });
    return send.apply(this, args);
  };
})();
