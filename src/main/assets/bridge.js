// How internal pages talk to the browser: send(cmd, args, cb) posts {"id","cmd",...} and cb gets
// the reply's value; the browser's pushed states go to the page's draw(state).
var n = 0, waits = {};
function send(cmd, args, cb) {
  var m = Object.assign({id: ++n, cmd: cmd}, args || {});
  if (cb) waits[m.id] = cb;
  bb.postMessage(JSON.stringify(m));
}
window.__bbRecv = function (json) {
  var m = JSON.parse(json);
  if (m.state) return draw(m.state);
  var cb = waits[m.id]; delete waits[m.id];
  if (cb) cb(m.value);
};
if (window.bb) bb.onmessage = function (e) { __bbRecv(e.data); };
