// Page helpers that PageDriver calls as window.__wassit.NAME(...); this file runs before each call.
// A target is a list of alternative CSS selectors: the first visible match wins.
window.__wassit = window.__wassit || (function () {
  var revealed = [];

  function all(target) {
    var found = [];
    (target || []).forEach(function (selector) {
      try { found.push.apply(found, document.querySelectorAll(selector)); } catch (e) { }
    });
    return found;
  }

  function visible(el) {
    var box = el.getBoundingClientRect(), style = getComputedStyle(el);
    return box.width > 0 && box.height > 0 && style.visibility !== 'hidden' && style.display !== 'none';
  }

  function find(target) {
    return all(target).filter(visible)[0] || null;
  }

  // The element's centre in CSS pixels, with the page width that scales it to the view.
  function point(el) {
    el.scrollIntoView({ block: 'center', inline: 'center' });
    var box = el.getBoundingClientRect();
    return { x: box.left + box.width / 2, y: box.top + box.height / 2, iw: window.innerWidth };
  }

  function editable(el) {
    return !!el && (el.isContentEditable || el.tagName === 'TEXTAREA' || el.tagName === 'INPUT');
  }

  return {
    exists: function (target, textMode) {
      if (!textMode) return find(target) !== null;
      var text = document.body ? document.body.innerText : '';
      return (target || []).some(function (part) { return text.indexOf(part) >= 0; });
    },
    text: function (target) {
      var el = find(target);
      return el ? el.innerText : null;
    },
    attr: function (target, name) {
      var el = all(target)[0];
      return el ? el.getAttribute(name) : null;
    },
    checkpoint: function (selectors) {
      return find(selectors) !== null;
    },
    hits: function (target, x, y) {
      var hit = document.elementFromPoint(x, y);
      return !!hit && all(target).some(function (el) { return el.contains(hit); });
    },
    click: function (target) {
      var el = find(target);
      if (!el) return null;
      el.click();
      return 'ok';
    },
    point: function (target) {
      var el = find(target);
      return el ? point(el) : null;
    },
    state: function (target) {
      var el = find(target);
      if (!el) return null;
      var box = el.matches('input') ? el : el.querySelector('input[type=checkbox]');
      if (box) return box.checked;
      return (el.getAttribute('aria-checked') || el.getAttribute('aria-pressed')) === 'true';
    },
    // Clicks the switch and answers its point, for a tap when the click did not take.
    flip: function (target) {
      var el = find(target);
      if (!el) return null;
      el.click();
      return point(el);
    },
    field: function (target) {
      return editable(find(target)) || null;
    },
    // Focuses the field; in replace mode its text is selected, so typing replaces it.
    focus: function (target, replace) {
      var el = find(target);
      if (!editable(el)) return null;
      el.focus();
      if (el.isContentEditable) {
        var range = document.createRange();
        range.selectNodeContents(el);
        if (!replace) range.collapse(false);
        getSelection().removeAllRanges();
        getSelection().addRange(range);
      } else if (replace) {
        el.select();
      } else {
        try { el.setSelectionRange(el.value.length, el.value.length); } catch (e) { }
      }
      return document.activeElement === el;
    },
    insert: function (text) {
      return document.execCommand('insertText', false, text);
    },
    // A file input, hidden or not, shown over the page so that a tap opens its chooser.
    fileInput: function (target) {
      var el = all(target).map(function (match) {
        return match.type === 'file' ? match : match.querySelector('input[type=file]');
      }).filter(Boolean)[0];
      if (!el) return null;
      revealed.push([el, el.getAttribute('style')]);
      el.setAttribute('style', 'display:block;visibility:visible;opacity:1;position:fixed;left:0;top:0;' +
        'width:64px;height:64px;z-index:2147483647');
      return point(el);
    },
    hideFile: function () {
      revealed.splice(0).forEach(function (saved) {
        if (saved[1] === null) saved[0].removeAttribute('style'); else saved[0].setAttribute('style', saved[1]);
      });
      return true;
    },
    // A control of the page that opens the file chooser.
    opener: function (target) {
      var el = find(target);
      return el ? point(el) : null;
    }
  };
})();
