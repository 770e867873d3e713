// The CKEditor 4 set-up shared by the editor pages (letter_editor, email_editor, template_editor,
// note_editor), loaded after ckeditor/ckeditor.js. The program calls setContents, getContents,
// version, isDirty, saved, insertHtml, getSelectedHtml and getSelectedText. A page calls
// editorReady(evt) from its instanceReady handler; a page may declare its own insertHtml after
// this script to replace the one here.
var editor = null;     // the CKEditor instance, once ready
var pending = null;    // contents set before the editor was ready
var loading = false;   // setContents' data is still going in (the editor's setData is asynchronous)

function setContents(html) {
  if (editor) {
    loading = true;
    editor.setData(html, { callback: function () { editor.resetDirty(); loading = false; } });
  } else {
    pending = html;
  }
}
function getContents() {
  return editor ? editor.getData() : (pending || '');
}
function version() {
  return 'CKEditor ' + CKEDITOR.version;
}
function isDirty() {
  return editor && !loading ? editor.checkDirty() : false;
}
function saved() {
  if (editor) editor.resetDirty();
}
function insertHtml(html) {
  if (editor) editor.insertHtml(html);
}
function getSelectedHtml() {
  return (editor && editor.getSelectedHtml(true)) || '';
}
function getSelectedText() {
  var selection = editor ? editor.getSelection() : null;
  return (selection && selection.getSelectedText()) || '';
}
// Commands that carry the page's html hand it over as the prompt's message; the program reads
// the command from the prompt's default value.
function command(name) {
  prompt(getContents(), name);
}
// The editor fills the page below the button bar (#bar), if the page has one.
function fit() {
  var bar = document.getElementById('bar');
  if (editor) editor.resize('100%', Math.max(window.innerHeight - (bar ? bar.offsetHeight : 0), 120));
}
// Contents set before the editor was ready go in now.
function editorReady(evt) {
  editor = evt.editor;
  if (pending !== null) { var html = pending; pending = null; setContents(html); }
  else editor.resetDirty();
  fit();
}
window.addEventListener('resize', fit);
