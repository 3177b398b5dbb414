<?xml version="1.0" encoding="UTF-8"?>
<velrovia>
  <frame size="A1">
    <paper type="paper">
      <direction type="height">
        <file code="paper" selling_price="30000" discount_price="25000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
</velrovia>
