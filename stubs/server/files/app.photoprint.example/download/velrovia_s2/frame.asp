<?xml version="1.0" encoding="UTF-8"?>
<velrovia>
  <frame size="A1">
    <paper type="paper">
      <direction type="height">
        <file code="paper" selling_price="30000" discount_price="25000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
  <frame size="A2">
    <paper type="paper">
      <direction type="height">
        <file code="paper" selling_price="20000" discount_price="16000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
  <frame size="A3">
    <paper type="paper">
      <direction type="height">
        <file code="paper" selling_price="15000" discount_price="12000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
</velrovia>
