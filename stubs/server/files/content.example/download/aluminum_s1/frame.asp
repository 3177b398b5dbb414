<?xml version="1.0" encoding="UTF-8"?>
<aluminum>
  <frame size="A3">
    <paper type="frame">
      <direction type="height">
        <file code="blk" selling_price="50000" discount_price="40000" display_name="블랙">alu_blk_shadow.xml</file>
      </direction>
    </paper>
  </frame>
</aluminum>
